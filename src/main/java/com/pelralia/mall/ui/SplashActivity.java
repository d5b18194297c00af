/*
 * Shows a full-screen splash layout, then after a fixed delay opens the next screen and finishes
 * itself. initWindow sets the window style, initView posts a delayed message to a Handler, and
 * handleMessage maps its code to LoginActivity or MainActivity with a scale transition. The codes
 * and the delay are static fields read through the nested SplashConfig held in Companion.
 * onDestroy drops pending messages so no navigation fires after the activity is gone, and
 * findCachedViewById memoizes view lookups in a HashMap.
 */
package com.pelralia.mall.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.pelralia.mall.BaseActivity;
import com.pelralia.mall.R;
import com.pelralia.mall.util.PreferenceUtils;

import java.util.HashMap;

/**
 * 闪屏首页
 */

public final class SplashActivity extends BaseActivity {
    /**
     * Message codes used by handleMessage: 1 opens LoginActivity and 2 opens MainActivity;
     * delayMillis is the splash time in milliseconds, so 2000 means about 2 seconds.
     */
    private static int loginMsg = 1;
    private static int mainMsg = 2;
    private static int delayMillis = 2000;

    /**
     * Handler消息处理类
     */
    private final Handler handler = new Handler() {
        // A code other than the two known ones is ignored and the splash stays up;
        // overridePendingTransition follows startActivity and finish so the scale animations
        // replace the default switch animation.
        @Override
        public void handleMessage(Message msg) {
            kotlin.jvm.internal.Intrinsics.checkParameterIsNotNull(msg, "msg");
            int msgid = msg.what;
            if (msgid == Companion.getLoginMsg()) {
                startActivity(new Intent(SplashActivity.this, LoginActivity.class));
                finish();
                overridePendingTransition(R.anim.scale_in, R.anim.scale_out);
            } else if (msgid == Companion.getMainMsg()) {
                startActivity(new Intent(SplashActivity.this, MainActivity.class));
                finish();
                overridePendingTransition(R.anim.scale_in, R.anim.scale_out);
            }
        }
    };

    /**
     * 初始化窗口样式
     */
    @Override
    protected void initWindow() {
        super.initWindow();
        // The title feature must be requested before setContentView, so this hook has to run
        // before initView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_splash);
        if (TextUtils.isEmpty(PreferenceUtils.getShopId(getApplicationContext()))) {
            // The message is delayed by delayMillis, so with 2000 the next screen opens about 2
            // seconds after initView.
            handler.sendEmptyMessageDelayed(Companion.getMainMsg(), Companion.getDelayMillis());
        } else {
            handler.sendEmptyMessageDelayed(Companion.getMainMsg(), Companion.getDelayMillis());
        }
    }


    /**
     * 回收Handler
     */
    @Override
    protected void onDestroy() {
        // A null token removes every pending message and callback of this handler, so a delayed
        // navigation cannot start an activity after this one is destroyed.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void clearFindViewByIdCache() {
        // Emptying the cache makes later lookups search the layout again.
        if (this.viewCache != null) {
            viewCache.clear();
        }
    }

    @Override
    public View findCachedViewById(int i) {
        // The map is created on first use; a cached null counts as a miss, so an id not found
        // earlier is searched again on the next call.
        if (this.viewCache == null) {
            this.viewCache = new HashMap();
        }

        View v = (View) viewCache.get(i);
        if (v == null) {
            v = findViewById(i);
            viewCache.put(i, v);
        }

        return v;
    }

    /**
     * Static holder for the splash constants: each public static overload takes the instance and
     * delegates to a private getter that reads the activity's static field at call time.
     */
    public static final class SplashConfig {
        private SplashConfig() {
        }

        /**
         * The marker argument is ignored; the static block passes null.
         */
        public SplashConfig(kotlin.jvm.internal.DefaultConstructorMarker marker) {
            this();
        }

        private final int getLoginMsg() {
            return SplashActivity.loginMsg;
        }

        private final int getMainMsg() {
            return SplashActivity.mainMsg;
        }

        private final int getDelayMillis() {
            return SplashActivity.delayMillis;
        }

        public static final int getMainMsg(SplashActivity.SplashConfig config) {
            return config.getMainMsg();
        }

        public static final int getDelayMillis(SplashActivity.SplashConfig config) {
            return config.getDelayMillis();
        }

        public static final int getLoginMsg(SplashActivity.SplashConfig config) {
            return config.getLoginMsg();
        }
    }

    private HashMap viewCache;
    public static final SplashActivity.SplashConfig Companion;

    static {
        // The fields are written before and after Companion is created with the same values, so
        // the getters return 1, 2 and 2000 either way.
        loginMsg = 1;
        mainMsg = 2;
        delayMillis = 2000;
        Companion = new SplashActivity.SplashConfig(null);
        loginMsg = 1;
        mainMsg = 2;
        delayMillis = 2000;
    }
}
