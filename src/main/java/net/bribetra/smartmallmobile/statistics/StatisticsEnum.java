/*
 * Holds two enums that pair each screen (Page) and each button click (Event) with a fixed integer
 * code, read through getValue; BoCheFeagment, for example, reports Page.Shop_First_Category this
 * way to StatisticsAgent.
 */
package net.bribetra.smartmallmobile.statistics;

public class StatisticsEnum {
	
	/**
	 * Codes run 1 to 19 in declaration order, and the explicit number is what gets reported, not
	 * ordinal(), which starts at 0. A duplicate number would make two screens indistinguishable.
	 */
	public enum Page {
		Home(1)
		, Shop_First_Category(2)
		, Shop_Second_Category(3)
		, Shop_Detail(4)
		, Food_Category(5)
		, Food_List(6)
		, Food_Detail(7)
		, Two_Dimension_Code_Scan(8)
		, Mall_Information(9)
		, Event_List(10)
		, Event_Detail(11)
		, Sub_Event_Detail(12)
		, Membership(13)
		, Search(14)
		, Sales_Promotion_List(15)
		, Sales_Promotion_Detail(16)
		, Sub_Sales_Promotion_Detail(17)
		, Map(18)
		, Shop_List(19);
		
		private int value = 0;
		
		Page(int value) {
			this.value = value;
		}
		
		public int getValue() {
			return this.value;
		}
		
	}
	
	/**
	 * Codes 1 to 24 are grouped by the screen the button sits on. getValue, not ordinal(), gives
	 * the reported number, so Shop_Button_Clicked reports 1 rather than 0.
	 */
	public enum Event {
		//首页按钮
		Shop_Button_Clicked(1)
		, Food_Button_Clicked(2)
		, Scan_Button_Clicked(3)
		, Information_Button_Clicked(4)
		, Event_Button_Clicked(5)
		, Membership_Button_Clicked(6)
		, Main_Button_Clicked(7)
		, Search_Button_Clicked(8)
		, Sales_Promotion_Button_Clicked(9)
		, Map_Button_Clicked(10)
		
		//店铺页面
		, Show_Shop_Button_Clicked(11)
		, Start_Shop_Navigation_Button_Clicked(12)
		, Favorite_Shop_Button_Clicked(13)
		
		//美食页面
		, Show_Food_Button_Clicked(14)
		, Start_Food_Navigation_Button_Clicked(15)
		, Favorite_Food_Button_Clicked(16)
		
		//活动页面
		, Event_Share_Button_Clicked(17)
		, Sub_Event_Share_Button_Clicked(18)
		
		//搜索页面
		, Shop_Search_Button_Clicked(19)
		, Category_Search_Button_Clicked(20)
		, Sales_Promotion_Search_Button_Clicked(21)
		, Favorite_Search_Button_Clicked(22)
		
		//促销页面
		, Sales_Promotion_Share_Button_Clicked(23)
		, Sub_Sales_Promotion_Share_Button_Clicked(24);
		
		private int value = 0;
		private Event(int value) {
			this.value = value;
		}
		
		public int getValue() {
			return this.value;
		}
	}

}
