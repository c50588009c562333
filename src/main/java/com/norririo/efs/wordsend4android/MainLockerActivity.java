/*
 * Lock-screen activity shown over the keyguard with a two-page ViewPager: the first page shows the
 * word, pronunciation, meaning, play state and clock, and swiping to the second finishes the
 * activity. The static m_handler takes codes 1 to 5 and updates the first page through the static
 * m_activity reference. A Timer posts code 5 every 20 seconds to refresh the clock. Button
 * callbacks and onResume send codes 1 to 4 to MainLearnActivity.m_handlerActivity. onDestroy
 * cancels the timer and unregisters the instance.
 */
package com.norririo.efs.wordsend4android;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class MainLockerActivity extends AppCompatActivity {
    private ViewPager mViewPager;
    private List<String> mTitleList = new ArrayList<>();
    private List<View> mViewList = new ArrayList<>();
    private LayoutInflater mInflater;
    private View view1 ;
    private View view2 ;

    /**
     * Lets the static handler reach the live instance; set in onCreate and cleared in onDestroy.
     */
    static private MainLockerActivity m_activity = null ;
    private Timer m_timer ;
    /**
     * Codes 1 to 5 go to SetWordInfo with msg.obj as the text; messages are dropped while no
     * instance is registered.
     */
    public static final Handler m_handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1: //刷新单词显示
                case 2:
                case 3:
                case 4:
                case 5:
                    if(m_activity != null) {
                        m_activity.SetWordInfo((String) msg.obj, msg.what) ;
                    }
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Codes: 1 word, 2 pronunciation, 3 meaning, 4 play state, 5 clock refresh (strInfo unused).
     * Nothing happens before view1 is inflated.
     */
    private void SetWordInfo(String strInfo, int type) {
        if(view1 != null) {
            if(type == 1){
                TextView textWord = (TextView)view1.findViewById(R.id.textWord);
                textWord.setText(strInfo);
            } else if(type == 2){
                TextView textPron = (TextView)view1.findViewById(R.id.textPron);
                textPron.setText(strInfo);
            } else if(type == 3){
                TextView textChinese = (TextView)view1.findViewById(R.id.textChinese);
                textChinese.setText(strInfo);
            } else if(type == 4) {
                ImageView playbutton = (ImageView) view1.findViewById(R.id.play_pause);
                // "Play" shows the pause icon; any other text, null included, shows the play icon.
                if ("Play".equals(strInfo))
                {
                    playbutton.setImageResource(R.drawable.uamp_ic_pause_white_48dp);
                }
                else
                {
                    playbutton.setImageResource(R.drawable.uamp_ic_play_arrow_white_48dp);
                }
            } else if(type == 5) {
                SetDateTime() ;
            }
        }
    }

    /**
     * First tick after 20 s, then every 20 s; the task posts code 5 instead of touching views from
     * the Timer's own thread.
     */
    private void OnTimer() {
        m_timer = new Timer();
        m_timer.schedule(new TimerTask() {
            public void run() {
                Message message = new Message();
                message.what = 5;
                m_handler.sendMessage(message);
            }
        }, 20000, 20000);
    }

    /**
     * Serves the fixed view list; isViewFromObject compares identity because instantiateItem
     * returns the page view itself.
     */
    class MyPagerAdapter extends PagerAdapter {
        private List<View> mViewList;

        public MyPagerAdapter(List<View> mViewList) {
            this.mViewList = mViewList;
        }

        @Override
        public int getCount() {
            return mViewList.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            container.addView(mViewList.get(position));
            return mViewList.get(position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView(mViewList.get(position));
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mTitleList.get(position);
        }
    }

    /**
     * Parses a yyyy-MM-dd string and appends the weekday character to "星期": DAY_OF_WEEK 1 (Sunday)
     * gives 天, 2 (Monday) gives 一, up to 7 (Saturday) giving 六. On a parse error the calendar
     * keeps the current time.
     */
    private String getWeek(String pTime) {
        String Week = "星期";
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        Calendar c = Calendar.getInstance();
        try {
            c.setTime(format.parse(pTime));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        if (c.get(Calendar.DAY_OF_WEEK) == 1) {
            Week += "天";
        }
        if (c.get(Calendar.DAY_OF_WEEK) == 2) {
            Week += "一";
        }
        if (c.get(Calendar.DAY_OF_WEEK) == 3) {
            Week += "二";
        }
        if (c.get(Calendar.DAY_OF_WEEK) == 4) {
            Week += "三";
        }
        if (c.get(Calendar.DAY_OF_WEEK) == 5) {
            Week += "四";
        }
        if (c.get(Calendar.DAY_OF_WEEK) == 6) {
            Week += "五";
        }
        if (c.get(Calendar.DAY_OF_WEEK) == 7) {
            Week += "六";
        }
        return Week;
    }

    /**
     * Writes the date as MM月dd日 plus weekday and the time as HH:mm into view1; the date is
     * formatted as yyyy-MM-dd only so getWeek can parse it back.
     */
    private void SetDateTime() {
        SimpleDateFormat formatter = new SimpleDateFormat("MM月dd日");
        Date curDate = new Date(System.currentTimeMillis());
        String strDate = formatter.format(curDate);

        SimpleDateFormat formatter1 = new SimpleDateFormat("yyyy-MM-dd");
        String strWeek = getWeek(formatter1.format(curDate));
        TextView textDate = (TextView)view1.findViewById(R.id.textDate);
        textDate.setText(strDate+" "+strWeek);

        SimpleDateFormat formatter2 = new SimpleDateFormat("HH:mm");
        String strTime = formatter2.format(curDate);
        TextView textTime = (TextView)view1.findViewById(R.id.textTime);
        textTime.setText(strTime);
    }

    /**
     * On API 21 and later it clears translucent bars, lays content out behind the status and
     * navigation bars and sets the status bar colour to 0, which is fully transparent; older
     * versions are left as they are.
     */
    public static void setWindowStatusBarColor(Activity activity, int colorResId){
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Window window = activity.getWindow();
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
                window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_locker);
        setWindowStatusBarColor(this,android.R.color.black);

        // Registered before the timer starts, so the first code 5 already finds an instance.
        m_activity = this ;

        // show above the keyguard
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

        mViewPager = (ViewPager)findViewById(R.id.vp_view);
        mInflater = LayoutInflater.from(this);
        // view1 is the page SetWordInfo and SetDateTime fill; view2 is only the swipe target.
        view1 = mInflater.inflate(R.layout.activity_main_unlocker,null);
        view2 = mInflater.inflate(R.layout.activity_main_unlocker2, null);
        mViewList.add(view1);
        mViewList.add(view2);
        // Filled at once because the timer's first tick comes only after 20 s.
        SetDateTime();
        OnTimer();

        // 实例化MyPagerAdapter类
        MyPagerAdapter mAdapter = new MyPagerAdapter(mViewList);
        mViewPager.setAdapter(mAdapter);

        // 添加页卡等属性设置
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {
                Log.d("测试代码", "onPageScrolled滑动中" + i);
            }

            @Override
            public void onPageSelected(int i) {
                Log.d("测试代码", "onPageSelected选中了" + i);
                // Reaching page index 1 (view2) closes the locker, so swiping is the unlock
                // gesture.
                if (i == 1) {
                    finish();
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {
                if (i == mViewPager.SCROLL_STATE_DRAGGING) {
                    Log.d("测试代码", "onPageScrollStateChanged=======正在滑动SCROLL_STATE_DRAGGING");
                } else if (i == mViewPager.SCROLL_STATE_SETTLING) {
                    Log.d("测试代码", "onPageScrollStateChanged=======自动沉降SCROLL_STATE_SETTLING");
                } else if (i == mViewPager.SCROLL_STATE_IDLE) {
                    Log.d("测试代码", "onPageScrollStateChanged=======空闲状态SCROLL_STATE_IDLE");
                }
            }
        });
    }

    /**
     * Back is ignored, leaving the swipe as the way out.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The clock stops with this screen, and the handler no longer updates it.
        m_timer.cancel();
        // Cleared only if it still points here, so a newer locker that registered before this one
        // was destroyed stays reachable.
        if (m_activity == this) {
            m_activity = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Message message = new Message() ;
        message.what = 4 ;
        // Code 4 is sent on every resume, the first showing included.
        MainLearnActivity.m_handlerActivity.sendMessage(message);
    }

    public void OnPrevClick(View v)
    {
        Message message = new Message() ;
        // Codes 1, 2 and 3 stand for previous, next and play in these three callbacks.
        message.what = 1 ;
        MainLearnActivity.m_handlerActivity.sendMessage(message);
    }

    public void OnNextClick(View v)
    {
        Message message = new Message() ;
        message.what = 2 ;
        MainLearnActivity.m_handlerActivity.sendMessage(message);
    }

    public void OnPlayClick(View v)
    {
        Message message = new Message() ;
        message.what = 3 ;
        MainLearnActivity.m_handlerActivity.sendMessage(message);
    }
}
