/*
 * Adds nothing to DepartmentCategoryAdaper: the level passed to the constructor decides the route.
 * Building it with "department_introduction" sends taps to "expert_info".
 */
package net.bribetra.smartmallmobile.ui.adapter;

import android.content.Context;
import android.os.Handler;

import java.util.List;

import net.bribetra.smartmallmobile.entity.ShopListData;

/**
 * 专家列表 Adapter of the department introduction page (level "department_introduction"): the rows
 * of DepartmentCategoryAdaper, whose tap opens the expert's page with the row's id and name.
 */
public class DepartmentLIstAdaper extends DepartmentCategoryAdaper {

	public final static String TAG = "DepartmentLIstAdaper";

	public DepartmentLIstAdaper(Context context, List<ShopListData> lists, String level, Handler handler) {
		super(context, lists, level, handler);
	}
}
