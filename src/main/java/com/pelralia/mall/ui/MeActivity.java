/*
 * Shows the account screen: two rows open the password-change and suggestion screens, a label
 * shows the app version prefixed with 'v', and the exit row asks for confirmation before logging
 * out. Logging out removes the stored shop id and restarts at the login screen in a new task.
 */
package com.pelralia.mall.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.widget.TextView;

import kotlin.jvm.internal.Intrinsics;

import com.pelralia.mall.BaseActivity;
import com.pelralia.mall.R;
import com.pelralia.mall.util.AppConfig;
import com.pelralia.mall.util.PreferenceUtils;
import com.pelralia.mall.view.ConfirmDialog;

import java.util.HashMap;

public final class MeActivity extends BaseActivity {
  /**
   * Set only when the exit row is tapped; getDialog throws an uninitialized-property exception if
   * it is read before then.
   */
  public ConfirmDialog dialog;
  private HashMap viewCache;

  public MeActivity() {
  }

  public final ConfirmDialog getDialog() {
    ConfirmDialog dialog = this.dialog;
    if (dialog == null) {
      Intrinsics.throwUninitializedPropertyAccessException("dialog");
    }

    return dialog;
  }

  public final void setDialog(ConfirmDialog dialog) {
    Intrinsics.checkParameterIsNotNull(dialog, "<set-?>");
    this.dialog = dialog;
  }

  @Override
  protected void initView(Bundle savedInstanceState) {
    // Named reference to this activity, used inside the click listeners.
    final MeActivity activity = this;
    this.setContentView(R.layout.activity_me);
    ActionBar actionBar = this.getSupportActionBar();
    if (actionBar != null) {
      actionBar.setDisplayHomeAsUpEnabled(true);
    }

    ((TextView)this.findCachedViewById(R.id.tvChangePsw)).setOnClickListener(new View.OnClickListener() {
      @Override
      public final void onClick(View view) {
        activity.startActivity(new Intent(activity, ChangePswActivity.class));
      }
    });
    ((TextView)this.findCachedViewById(R.id.tvSuggest)).setOnClickListener(new View.OnClickListener() {
      @Override
      public final void onClick(View view) {
        activity.startActivity(new Intent(activity, SuggestActivity.class));
      }
    });
    TextView versionView = (TextView)this.findCachedViewById(R.id.tvVersion);
    // A version name of 1.2 is shown as v1.2.
    StringBuilder versionText = (new StringBuilder()).append('v');
    versionView.setText(versionText.append(AppConfig.getInstance().getVersionName(this.getApplicationContext())).toString());
    ((TextView)this.findCachedViewById(R.id.tvExit)).setOnClickListener(new View.OnClickListener() {
      @Override
      public final void onClick(View view) {
        MeActivity.this.setDialog(new ConfirmDialog(activity, R.style.QQStyle, "确定退出吗？", "退出", new View.OnClickListener() {
          @Override
          public final void onClick(View view) {
            // With the shop id removed, a later MainActivity skips its cart request, since
            // loadCart needs a stored id.
            PreferenceUtils.removeShopId(activity.getApplicationContext());
            activity.getDialog().dismiss();
            // Go back to login with a fresh task
            Intent intent = new Intent(activity, LoginActivity.class);
            // CLEAR_TASK together with NEW_TASK removes every activity in the current task, so
            // pressing back on the login screen cannot return here.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
            activity.overridePendingTransition(R.anim.reduce_in, R.anim.reduce_out);
          }
        }));
        // Each tap builds and stores a new dialog before showing it.
        activity.getDialog().show();
      }
    });
  }

  @Override
  public void clearFindViewByIdCache() {
    if (this.viewCache != null) {
      this.viewCache.clear();
    }

  }

  /**
   * Returns the view for id, searching the view tree only when the cache holds no view for it.
   */
  @Override
  public View findCachedViewById(int id) {
    if (this.viewCache == null) {
      this.viewCache = new HashMap();
    }

    View view = (View)this.viewCache.get(id);
    if (view == null) {
      view = this.findViewById(id);
      this.viewCache.put(id, view);
    }

    return view;
  }
}
