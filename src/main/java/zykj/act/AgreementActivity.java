/*
 * Shows the user agreement as a full-window screen and wires its four controls. Accepting stores
 * userAgreementResult as true through SPUtils, closes the screen and posts a
 * checkAndRequestPermission event. Declining ends the whole process. The two link texts open
 * WebActivity with a "url" extra for the agreement and privacy pages. onCreate must set the layout
 * before initEvent, which looks the views up by id.
 */
package zykj.act;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.tencent.tmgp.wujin.R;

import app.event.bus.EventDispatcher;

import zykj.common.EventCore;
import zykj.utils.SPUtils;

public class AgreementActivity extends Activity {

    //同意用户协议按钮
    private void agreeAndContinue(View view) {
        SPUtils.put(this, "userAgreementResult", true);
        finish();
        // finish only schedules the teardown, so the event is still posted from here after it.
        EventDispatcher.getInstance().post(new EventCore.checkAndRequestPermission());
    }

    //查看用户协议内容
    private void openUserAgreement(View view) {
        Intent intent = new Intent(this, WebActivity.class);
        intent.putExtra("url", "https://res.game.example/zcxy.html");
        startActivity(intent);
    }

    //查看隐私保护内容
    private void openPrivacyPolicy(View view) {
        Intent intent = new Intent(this, WebActivity.class);
        intent.putExtra("url", " https://res.game.example/ysxy.html");
        startActivity(intent);
    }

    public void initEvent() {
        findViewById(R.id.tv_submit).setOnClickListener(view -> agreeAndContinue(view));
        // Cancel kills the app's own process rather than finishing this screen, so no agreement
        // flag is stored.
        findViewById(R.id.tv_cancel).setOnClickListener(view -> android.os.Process.killProcess(android.os.Process.myPid()));
        findViewById(R.id.txt_zcxy).setOnClickListener(view -> openUserAgreement(view));
        findViewById(R.id.txt_ysxy).setOnClickListener(view -> openPrivacyPolicy(view));
        TextView tView = findViewById(R.id.agreementTv);
        // Lets the long agreement text scroll inside its own TextView.
        tView.setMovementMethod(ScrollingMovementMethod.getInstance());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_user_agreement);

        Window window = this.getWindow();
        // 消除周边的空白区域界限
        window.getDecorView().setPadding(0, 0, 0, 0);
        // With zero padding and both sizes MATCH_PARENT, the window fills the whole screen.
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(lp);

        setFinishOnTouchOutside(true);

        initEvent();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
