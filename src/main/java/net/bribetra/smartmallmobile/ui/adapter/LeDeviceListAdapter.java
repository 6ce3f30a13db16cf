/*
 * Keeps the beacons from one ranging scan in a list sorted nearest first and turns each one into a
 * row showing its minor and its estimated distance. replaceWith swaps in a new scan and sorts it
 * with NEAREST_FIRST, which ranks beacons by computeDistance. getView reuses a row's ViewHolder,
 * so bindView only has to reset the two texts. computeDistance is static, so callers can get the
 * same estimate without an adapter.
 */
package net.bribetra.smartmallmobile.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.estimote.sdk.Beacon;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import net.bribetra.smartmallmobilehospital.R;

/**
 * Adapter for the beacons found by ranging, nearest first: MapFragment takes items 0-3 as the four
 * nearest beacons to pick the grid the user stands in. Each row shows the beacon's minor and its
 * estimated distance.
 */
public class LeDeviceListAdapter extends BaseAdapter {

	public final static String TAG = "LeDeviceListAdapter";
	/** Path-loss exponent of the log-distance model (2 = free space). */
	private static final double PATH_LOSS_EXPONENT = 2.0;

	private Context 			mContext;
	private LayoutInflater 		mInflater;
	/**
	 * The adapter owns this list: replaceWith copies the given beacons into it, so later changes
	 * to the caller's collection do not reach the rows.
	 */
	private List<Beacon> 		mBeacons = new ArrayList<Beacon>();

	private static final Comparator<Beacon> NEAREST_FIRST = new Comparator<Beacon>() {
		@Override
		public int compare(Beacon lhs, Beacon rhs) {
			// Double.compare puts POSITIVE_INFINITY after every finite distance and treats two
			// infinities as equal, which is how beacons without a signal end up last.
			return Double.compare(computeDistance(lhs), computeDistance(rhs));
		}
	};

	public LeDeviceListAdapter(Context context) {
		mContext = context;
		mInflater = LayoutInflater.from(mContext);
	}

	/**
	 * Replaces the list with the given beacons, sorted nearest first (beacons at the same distance
	 * keep their order; those with no usable signal go last).
	 */
	public void replaceWith(Collection<Beacon> newBeacons) {
		mBeacons.clear();
		if (newBeacons != null) {
			mBeacons.addAll(newBeacons);
		}
		// Sorting runs even for a null or empty input, and the notify that follows still clears
		// the rows shown before.
		Collections.sort(mBeacons, NEAREST_FIRST);
		notifyDataSetChanged();
	}

	/**
	 * Distance in metres estimated with the log-distance path loss model:
	 * d = 10 ^ ((measuredPower - rssi) / (10 * n)), measuredPower being the RSSI at 1 m.
	 * A beacon without a received signal (RSSI not below 0 dBm) is infinitely far.
	 */
	public static double computeDistance(Beacon beacon) {
		if (beacon.getRssi() >= 0) {
			return Double.POSITIVE_INFINITY;
		}
		// Example: measuredPower -59 and rssi -79 give (-59 + 79) / 20 = 1, so 10 m; rssi -59
		// gives 10^0 = 1 m, and rssi -69 gives about 3.16 m.
		return Math.pow(10.0, (beacon.getMeasuredPower() - beacon.getRssi()) / (10.0 * PATH_LOSS_EXPONENT));
	}

	@Override
	public int getCount() {
		return mBeacons.size();
	}

	@Override
	public Beacon getItem(int position) {
		return mBeacons.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the position, so ids change whenever a new scan reorders the list.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			view = createView(parent);
		}
		bindView(view, position);
		return view;
	}

	private View createView(ViewGroup parent) {
		View view = mInflater.inflate(R.layout.device_item, parent, false);
		ViewHolder holder = new ViewHolder();
		holder.minor = (TextView) view.findViewById(R.id.minor);
		holder.distance = (TextView) view.findViewById(R.id.distance);
		view.setTag(holder);
		return view;
	}

	private void bindView(View view, int position) {
		Beacon beacon = mBeacons.get(position);
		ViewHolder holder = (ViewHolder) view.getTag();
		holder.minor.setText(mContext.getString(R.string.device_item_minor, beacon.getMinor()));
		double distance = computeDistance(beacon);
		// Only the infinite result of computeDistance gets the unknown text; every finite estimate
		// is formatted by device_item_distance.
		if (Double.isInfinite(distance)) {
			holder.distance.setText(R.string.device_item_distance_unknown);
		}
		else {
			holder.distance.setText(mContext.getString(R.string.device_item_distance, distance));
		}
	}

	private class ViewHolder {
		private TextView minor;
		private TextView distance;
	}
}
