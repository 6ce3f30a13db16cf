/*
 * Holds the fixed lowercase strings sent to the server for search type, event owner, event type
 * and phone platform. Each constant stores its string once in the constructor and hands it out
 * through getStringValue().
 */
package net.bribetra.smartmallmobile.datatype;

/**
 * The strings the mall server expects for its typed request parameters.
 */
public class DataTypeEnum {

	/**
	 * "type" of a keyword search: which list the server searches.
	 */
	public enum SearchType {
		/**
		 * Send getStringValue(), not name(): SearchType.OFFERS.name() is "OFFERS" but its value is
		 * "offers". SearchType.SHOP and EventBelongType.SHOP both give "shop", so the string alone
		 * does not show which parameter it belongs to.
		 */
		SHOP("shop")
		, CATEGORY("category")
		, OFFERS("offers");

		private String value;

		SearchType(String value) {
			this.value = value;
		}

		public String getStringValue() {
			return this.value;
		}
	}

	/**
	 * "id" of the offers/events list: whose events are listed (the mall's, the shops', or both).
	 */
	public enum EventBelongType {
		MALL("mall")
		, SHOP("shop")
		, BOTH("both");

		private String value;

		EventBelongType(String value) {
			this.value = value;
		}

		public String getStringValue() {
			return this.value;
		}
	}

	/**
	 * "eventType" of the offers/events list.
	 */
	public enum EventType {
		EVENTS("events")
		, OFFERS("offers");

		private String value;

		EventType(String value) {
			this.value = value;
		}

		public String getStringValue() {
			return this.value;
		}
	}

	/**
	 * Phone.Platform sent with the device registration.
	 */
	public enum PlatformType {
		ANDROID("android");

		private String value;

		PlatformType(String value) {
			this.value = value;
		}

		public String getStringValue() {
			return this.value;
		}
	}
}
