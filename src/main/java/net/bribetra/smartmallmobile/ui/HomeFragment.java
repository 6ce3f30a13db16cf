/*
 * Builds the home screen as a one-page ViewPager whose page holds a search box and two large
 * buttons. Taps on those buttons either swap the screen through the activity's replace controller
 * or show a toast. The host must pass in the title and replace controllers through the setters
 * before the view is created, because onCreateView uses the title controller directly. Each button
 * has two Touchbtn handlers: a touch handler that swaps its normal and pressed layouts, and a
 * click handler that acts. onCreate starts the upgrade check and creates the notification and
 * beacon managers, which onDestroy releases.
 */
package net.bribetra.smartmallmobile.ui;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.estimote.sdk.BeaconManager;
import com.estimote.sdk.Region;

import java.util.ArrayList;
import java.util.List;

import net.bribetra.smartmallmobile.statistics.StatisticsEnum;
import net.bribetra.smartmallmobile.ui.base.FragmentBase;
import net.bribetra.smartmallmobile.upgrade.UpdateVersionHelper;
import net.bribetra.smartmallmobilehospital.R;
import net.bribetra.statistics.StatisticsAgent;

/**
 *
 * Home page fragment.
 *
 */
public class HomeFragment extends FragmentBase {

    public static final String TAG = "homeFragment";

    private BeaconManager beaconManager;
    private NotificationManager notificationManager;
    private Region region;

    private final static int REQUEST_ENABLE_BT = 1234;
    /**
     * Shared by showNatification and onDestroy, so the notification posted here is the one
     * cancelled when the fragment is destroyed; posting again with the same id replaces the
     * earlier notification.
     */
    private final static int NOTIFICATION_ID = 123;

    private List<View> mViews;
    private ViewPager mViewPager;
    private View mFirstView;
    private EditText mSearchedit;
    /**
     * Index of the page last reported by MyOnPageChangeListener.onPageSelected; it starts at the
     * first page.
     */
    int mCurrIndex = 0;
    /**
     * Set through setTitleController; it must be non-null before onCreateView runs, since that
     * method dereferences it without a check and would throw NullPointerException.
     */
    private TitleFragment.TitleController mTitleController = null;
    TitleFragment mTitleFragment = null;

    /**
     * Stays null until setFragmentReplaceController is called; while it is null the click handlers
     * skip navigation.
     */
    private MainFragmentActivity.FragmentReplaceController mFragmentController = null;

    private FrameLayout mShop = null;
    private FrameLayout mEven = null;

    /**
     * Normal (up) and pressed (down, suffix D) layouts of the two buttons; on touch, Touchbtn
     * shows one layout of each pair and hides the other.
     */
    private RelativeLayout mRelativeLayoutshop = null;
    private RelativeLayout mRelativeLayoutenen = null;
    private RelativeLayout mRelativeLayoutshopD = null;
    private RelativeLayout mRelativeLayoutenenD = null;

    /**
     * mColorRandom keeps the last random draw, from 0 to 99, and mColorRow keeps the palette row
     * that setBtnBgColor chose from it.
     */
    private int mColorRandom = 0;
    private int mColorRow = 0;

    /**
     * Seven palettes of six colour resource ids each; setBtnBgColor picks a row and reads columns
     * 0 and 3 from it.
     */
    private int mBgcolor[][] = new int[][]{{R.color.homebgcolor1,R.color.homebgcolor2,R.color.homebgcolor3, R.color.homebgcolor4, R.color.homebgcolor5,R.color.homebgcolor6},
    {R.color.homebgcolor2, R.color.homebgcolor1,R.color.homebgcolor4, R.color.homebgcolor3, R.color.homebgcolor5,R.color.homebgcolor6},
    {R.color.homebgcolor3,R.color.homebgcolor6, R.color.homebgcolor1,R.color.homebgcolor4, R.color.homebgcolor5,R.color.homebgcolor2},
    {R.color.homebgcolor5,R.color.homebgcolor2, R.color.homebgcolor6,R.color.homebgcolor1, R.color.homebgcolor4,R.color.homebgcolor3},
    {R.color.homebgcolor1,R.color.homebgcolor4, R.color.homebgcolor2,R.color.homebgcolor5, R.color.homebgcolor3,R.color.homebgcolor6},
    {R.color.homebgcolor6,R.color.homebgcolor3,R.color.homebgcolor5, R.color.homebgcolor2,R.color.homebgcolor4, R.color.homebgcolor1},
    {R.color.homebgcolor3,R.color.homebgcolor6, R.color.homebgcolor2,R.color.homebgcolor5, R.color.homebgcolor1,R.color.homebgcolor4}
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs the upgrade check once per fragment creation, not each time the view is rebuilt.
        UpdateVersionHelper helper = new UpdateVersionHelper(getActivity());
        helper.checkUpgrade();
        notificationManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
        // The beacon manager created here is disconnected in onDestroy, so both managers live
        // exactly as long as the fragment.
        beaconManager = new BeaconManager(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Title settings are applied on every view creation, including when a cached view is
        // reused, because other pages share the same title bar.
        mTitleController.setTitleVisible(View.INVISIBLE);

        mTitleController.setTitle("就医助手  ");
        mTitleController.setLeftButton(true);
        mTitleController.setRightButton(true);
        View v = null;
        // The inflated view is cached through setCustomView, so after the fragment has been
        // detached the same view and its listeners are reused instead of being inflated again.
        if (!isDetach()) {
            v = inflater.inflate(R.layout.home_layout, container, false);
            initView(v);
            setCustomView(v);
        } else {
            setDetach(false);
            v = getCustomView();
            // An Android view can have only one parent, so the cached view is detached from its
            // old container first; returning it while still attached would make the new container
            // throw IllegalStateException when adding it.
            ViewGroup parent = (ViewGroup)v.getParent();
            if (parent != null) parent.removeView(v);
        }
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The title buttons are shared with other pages, so each resume installs this page's
        // listeners; their bodies are empty, so tapping the buttons here does nothing.
        mTitleController.setLeftButton(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
            }
        });

        mTitleController.setRightButton(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
            }
        });
        // Paired with StatisticsAgent.onPause in onPause, so the time on this page is reported
        // under the Home page value.
        StatisticsAgent.onResume(StatisticsEnum.Page.Home.getValue());
    }

    @Override
    public void onPause() {
        super.onPause();
        StatisticsAgent.onPause(StatisticsEnum.Page.Home.getValue());
    }

    @Override
    public void onDestroy() {
        // Removes any notification posted by showNatification under the same id before the
        // fragment goes away.
        notificationManager.cancel(NOTIFICATION_ID);
        beaconManager.disconnect();
        super.onDestroy();
    }

    private void setBtnBgColor() {
        mRelativeLayoutshop = (RelativeLayout)mFirstView.findViewById(R.id.normal_shopup_layout);
        mRelativeLayoutenen = (RelativeLayout)mFirstView.findViewById(R.id.normal_enenup_layout);
        // Math.random() is in [0,1), so the cast yields 0 to 99; for example, 0.25 gives 25, which
        // falls in the 11 to 30 band and picks row 1.
        mColorRandom = (int)(Math.random() * 100);
        if (mColorRandom <= 10) {
            mColorRow = 0;
        } else if (mColorRandom > 10 && mColorRandom <= 30) {
            mColorRow = 1;
        } else if (mColorRandom > 30 && mColorRandom <= 40) {
            mColorRow = 2;
        } else if (mColorRandom > 40 && mColorRandom <= 50) {
            mColorRow = 3;
        }else if (mColorRandom > 50 && mColorRandom <=60) {
            mColorRow = 4;
        } else if (mColorRandom > 60 && mColorRandom <= 60) {
            mColorRow = 5;
        } else {
            mColorRow = 6;
        }
        // Each of the 7 rows holds 6 colour ids, so any mColorRow from 0 to 6 is a valid index. The
        // two buttons take columns 0 and 3 of the chosen row.
        mRelativeLayoutshop.setBackgroundColor(getResources().getColor(mBgcolor[mColorRow][0]));
        mRelativeLayoutenen.setBackgroundColor(getResources().getColor(mBgcolor[mColorRow][3]));
    }

    private void initView(View v) {
        // The page is inflated without a parent, because MyPagerAdapter adds it to the ViewPager
        // itself in instantiateItem.
        mFirstView = LayoutInflater.from(getActivity()).inflate(R.layout.home_first_view_layout_new_ui, null);

        mViews = new ArrayList<View>();
        mViews.add(mFirstView);

        mViewPager = (ViewPager) v.findViewById(R.id.view_pager);
        // The adapter reads mViews, which must be filled before the adapter is set; the list holds
        // only mFirstView, so the pager has a single page.
        mViewPager.setAdapter(new MyPagerAdapter());

        mSearchedit = (EditText) mFirstView.findViewById(R.id.search_edit);

        mShop = (FrameLayout) mFirstView.findViewById(R.id.shop);
        mEven = (FrameLayout) mFirstView.findViewById(R.id.even);

        mRelativeLayoutshop = (RelativeLayout)mFirstView.findViewById(R.id.normal_shopup_layout);
        mRelativeLayoutenen = (RelativeLayout)mFirstView.findViewById(R.id.normal_enenup_layout);
        mRelativeLayoutshopD = (RelativeLayout)mFirstView.findViewById(R.id.normal_shopdown_layout);
        mRelativeLayoutenenD = (RelativeLayout)mFirstView.findViewById(R.id.normal_enendown_layout);

        // Each button gets two Touchbtn instances: the click handler's code (12 or 15) chooses the
        // action, and the touch handler's code (11 or 14) chooses which up and down layouts to
        // swap.
        mShop.setOnClickListener(new Touchbtn(12));
        mEven.setOnClickListener(new Touchbtn(15));

        mShop.setOnTouchListener(new Touchbtn(11));
        // This view tag repeats the touch handler's code; Touchbtn reads its own field, not the
        // view tag.
        mShop.setTag(11);
        mEven.setOnTouchListener(new Touchbtn(14));
        mEven.setTag(14);
    }

    /**
     * Serves the pages in mViews by position; each page view is its own key, which is why
     * isViewFromObject compares identity.
     */
    private class MyPagerAdapter extends PagerAdapter {

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            return arg0 == arg1;
        }

        @Override
        public int getCount() {
            return mViews.size();
        }

        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeView(mViews.get(position));
        }

        @Override
        public Object instantiateItem(View container, int position) {
            ((ViewPager) container).addView(mViews.get(position));
            // Returning the view itself makes it the key that the pager later passes to
            // isViewFromObject and destroyItem.
            return mViews.get(position);
        }
    }

    /**
     * Records only the newly selected page index in mCurrIndex; scroll callbacks are ignored.
     */
    public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrollStateChanged(int arg0) {}

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {}

        @Override
        public void onPageSelected(int page) {
            mCurrIndex = page;
        }
    }

    public void setTitleController(TitleFragment.TitleController c) {
        mTitleController = c;

    }

    public void setFragmentReplaceController(MainFragmentActivity.FragmentReplaceController c) {
        mFragmentController = c;

    }

    /**
     * One class handles both clicks and touches; the integer given to the constructor selects what
     * each callback does.
     */
    private class Touchbtn implements View.OnClickListener, View.OnTouchListener {
        int tag = 0;
        public Touchbtn(int n) {
            tag = n;
        }

        @Override
        public void onClick(View arg0) {
            // Codes 12 and 15 log a Home-page statistics event and ask the controller to replace
            // the "home" fragment with "mapyiyuan" or "events_list". The other listed codes show a
            // not-yet-available toast, and unlisted codes do nothing.
            switch (tag) {
                case 11:
                    showToast("该功能暂未开放!");
                    break;
                case 12:
                    // Without a replace controller the tap is dropped silently, and the statistics
                    // event is not logged either.
                    if(mFragmentController != null) {
                        StatisticsAgent.onEvent(StatisticsEnum.Page.Home.getValue(),
                                StatisticsEnum.Event.Information_Button_Clicked.getValue());
                        mFragmentController.replace("home", "mapyiyuan");
                    }
                    break;
                case 13:
                    showToast("该功能暂未开放!");
                    break;

                case 14:
                    showToast("该功能暂未开放!");
                    break;

                case 15:
                    if(mFragmentController != null) {
                        StatisticsAgent.onEvent(StatisticsEnum.Page.Home.getValue(),
                                StatisticsEnum.Event.Event_Button_Clicked.getValue());
                        mFragmentController.replace("home", "events_list");
                    }
                    break;

                case 16:
                    showToast("该功能暂未开放!");
                    break;

                case 17:
                    showToast("该功能暂未开放!");
                    break;

                case 18:
                    showToast("该功能暂未开放!");
                    break;

                case 170:
                    showToast("该功能暂未开放!");
                    break;

                case 180:
                    showToast("该功能暂未开放!");
                    break;

                case 190:
                    showToast("该功能暂未开放!");
                    break;

                case 200:
                    showToast("该功能暂未开放!");
                    break;

                default:
                    break;
            }
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Every branch returns false and so leaves the event unconsumed; the view's own click
            // detection then still fires the paired click listener on release.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // On press, codes 11 and 14 show the pressed layout and hide the normal one;
                    // the other listed codes return at once without changing anything.
                    if (tag == 11) {
                        mRelativeLayoutshopD.setVisibility(View.VISIBLE);
                        mRelativeLayoutshop.setVisibility(View.INVISIBLE);
                    } else if (tag == 12 || tag == 13) {
                        return false;
                    } else if (tag == 14) {
                        mRelativeLayoutenenD.setVisibility(View.VISIBLE);
                        mRelativeLayoutenen.setVisibility(View.INVISIBLE);
                    } else if (tag == 15 || tag == 16 || tag == 170 || tag == 180|| tag == 190|| tag == 200) {
                        return false;
                    }
                    break;

                case  MotionEvent.ACTION_CANCEL:
                    // A cancelled gesture, such as the parent taking over a scroll, restores the
                    // normal layout just as a release does.
                    if (tag == 11) {
                        mRelativeLayoutshop.setVisibility(View.VISIBLE);
                        mRelativeLayoutshopD.setVisibility(View.INVISIBLE);
                        return false;
                    } else if (tag == 12 || tag == 13) {
                        return false;
                    } else if (tag == 14) {
                        mRelativeLayoutenen.setVisibility(View.VISIBLE);
                        mRelativeLayoutenenD.setVisibility(View.INVISIBLE);
                        return false;
                    } else if (tag == 15 || tag == 16 || tag == 170 || tag == 180|| tag == 190|| tag == 200) {
                        return false;
                    }

                case MotionEvent.ACTION_UP:
                    // Release hides the pressed layout again, so each press is undone by either a
                    // release or a cancel.
                    if (tag == 11) {
                        mRelativeLayoutshopD.setVisibility(View.INVISIBLE);
                        mRelativeLayoutshop.setVisibility(View.VISIBLE);
                    } else if (tag == 12 || tag == 13) {
                        return false;
                    } else if (tag == 14) {
                        mRelativeLayoutenenD.setVisibility(View.INVISIBLE);
                        mRelativeLayoutenen.setVisibility(View.VISIBLE);
                    } else if (tag == 15 || tag == 16 || tag == 170 || tag == 180|| tag == 190|| tag == 200) {
                        return false;
                    }
                    break;

                default:
                    break;
            }
            return false;
        }
    }

    /**
     * Posts a notification that plays the default sound and uses tips as ticker, title and text;
     * tapping it opens PushActivity with the extra "id" set to "PendingIntent". getActivity() must
     * be non-null, so the fragment has to be attached when this runs.
     */
    public void showNatification(Context context,String tips){
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        //定义item栏图标、显示文字，和item显示时间
        Notification notification = new Notification(R.drawable.appicon,tips,System.currentTimeMillis());
        notification.flags |= Notification.FLAG_AUTO_CANCEL; //点击取消
        notification.flags |= Notification.FLAG_ONGOING_EVENT;//设置为一个正在进行的通知
        notification.defaults |= Notification.DEFAULT_SOUND;  //铃声
        String contentTitle =  tips;// 通知的标题
        String contentText = tips;// 通知的内容
        Intent intent = new Intent(getActivity(),PushActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("id", "PendingIntent");
        intent.putExtras(bundle);
        // With request code 0 and flags 0, a later call with an equal intent gets back the
        // existing PendingIntent along with its original extras.
        PendingIntent contentIntent =
                PendingIntent.getActivity(
                        getActivity(),
                        0,
                        intent,
                        0);
        notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);

        // Because NOTIFICATION_ID is fixed, at most one such notification shows at a time, and
        // each new call replaces the previous one.
        manager.notify(NOTIFICATION_ID, notification);
    }
}
