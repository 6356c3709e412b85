/*
 * Runs five diagnostic checks against a network printer's IP and shows each check's progress in
 * its own step view. Callers open it through start, which puts the IP into the intent under
 * KEY_IP. onCreate inflates the views and sets up the title, then init reads the IP and either
 * closes the screen when it is absent or builds a DiagnoseRunner and starts it. When the runner
 * completes, a failed ping check produces a toast hinting that the printer's IP should be changed.
 * onDestroy stops the runner.
 */
package com.ixsalia.print.type.net;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.ixsalia.print.diagnose.DiagnoseRunner;
import com.ixsalia.print.diagnose.DiagnoseStepView;
import com.ixsalia.print.diagnose.DiagnoseTask;
import com.ixsalia.print.type.net.checks.ContextCheck;
import com.ixsalia.print.type.net.checks.IpPingCheck;
import com.ixsalia.print.type.net.checks.NetworkCheck;
import com.ixsalia.print.type.net.checks.PortCheck;
import com.ixsalia.print.type.net.checks.ServiceCheck;
import com.ixsalia.ui.ActivityRoot;
import com.ixsalia.ui.container.TitleBar;
import com.ixsalia.ui.ViewFinder;
import com.ixsalia.util.common.ToastUtil;
import com.ixsalia.vip.R;

public class NetPrinterDiagnoseActivity extends ActivityRoot {
    /**
     * Intent extra key for the printer IP; start writes it and init reads it.
     */
    public static final String KEY_IP = "ip";
    NetPrinterDiagnoseViews content;
    TitleBar titleBar;
    DiagnoseRunner runner;
    String ip;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The custom title feature is requested before NetPrinterDiagnoseViews.inflate, because
        // that call sets the window's content view.
        super.onCreate(savedInstanceState);
        // 设置自定义title
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        content = NetPrinterDiagnoseViews.inflate(getWindow());
        titleBar = TitleBar.create(this);

        setupViews();
        setListeners();
        init();
    }

    /**
     * should be called in  {@link #onCreate(Bundle)}.
     */
    private void setupViews() {
        titleBar.titleText.setText(getString(R.string.diagnose_net_printer_title));
        titleBar.leftButton.setVisibility(View.GONE);
        titleBar.rightButton.setVisibility(View.GONE);
    }

    /**
     * should be called in {@link #onCreate(Bundle)}.
     */
    private void setListeners() {

    }

    private void init() {
        // Appends the IP to the title before the null check, then closes the screen if no IP was
        // passed; otherwise it keeps the IP and starts the diagnosis.
        String ip = getIntent().getStringExtra(KEY_IP);
        titleBar.titleText.setText(titleBar.titleText.getText() + ": " + ip);

        if (ip == null) {
            finish();
        } else {
            this.ip = ip;
            setupRunner();
            runner.start();
        }
    }



    @Override
    protected void onDestroy() {
        // Stops the runner and drops the reference when the screen is destroyed.
        if (runner != null) {
            runner.stop();
            runner = null;
        }
        super.onDestroy();
    }

    private void setupRunner() {
        // Any earlier runner is stopped before it is replaced, so two runners never hold these
        // step views at once.
        if (runner != null) {
            runner.stop();
            runner = null;
        }
        runner = new DiagnoseRunner();


        // Each check is bound to its step view before it is added, pairing ping, context, service,
        // network and port checks with steps one to five in the order they are added.
        DiagnoseTask pingTask = new IpPingCheck(this, ip);
        content.step1View.bind(pingTask);
        runner.addTask(pingTask);

        ContextCheck contextTask = new ContextCheck(this);
        content.step2View.bind(contextTask);
        runner.addTask(contextTask);


        ServiceCheck serviceTask = new ServiceCheck(this);
        content.step3View.bind(serviceTask);
        runner.addTask(serviceTask);


        NetworkCheck networkTask = new NetworkCheck(this, ip);
        content.step4View.bind(networkTask);
        runner.addTask(networkTask);


        PortCheck portTask = new PortCheck(this, ip);
        content.step5View.bind(portTask);
        runner.addTask(portTask);

        runner.setListener(new DiagnoseRunner.RunnerListener() {
            @Override
            public void onStart() {

            }

            @Override
            public void onComplete() {
                // Only the ping result is checked; when it reports STATUS_FAILED the user gets the
                // change-IP hint, while failures in the other checks produce no toast here.
                if (pingTask.getResult().status == DiagnoseTask.STATUS_FAILED) {
                    ToastUtil.INSTANCE.show(getActivity(), getString(R.string.change_ip_hint));
                }
            }

            @Override
            public void onStop() {

            }
        });
    }

    private static class NetPrinterDiagnoseViews {
        DiagnoseStepView step1View;
        DiagnoseStepView step2View;
        DiagnoseStepView step3View;
        DiagnoseStepView step4View;
        DiagnoseStepView step5View;

        /**
         * Wraps each of the five step layouts in a DiagnoseStepView so setupRunner can bind one
         * check to each.
         */
        public NetPrinterDiagnoseViews(View rootView) {
            step1View = new DiagnoseStepView(ViewFinder.findView(rootView, com.ixsalia.rhodolite.R.id.layout_step1));
            step2View = new DiagnoseStepView(ViewFinder.findView(rootView, com.ixsalia.rhodolite.R.id.layout_step2));
            step3View = new DiagnoseStepView(ViewFinder.findView(rootView, com.ixsalia.rhodolite.R.id.layout_step3));
            step4View = new DiagnoseStepView(ViewFinder.findView(rootView, com.ixsalia.rhodolite.R.id.layout_step4));
            step5View = new DiagnoseStepView(ViewFinder.findView(rootView, com.ixsalia.rhodolite.R.id.layout_step5));
        }

        public static NetPrinterDiagnoseViews inflate(Window window) {
            View root = View.inflate(window.getContext(), com.ixsalia.rhodolite.R.layout.activity_net_printer_diagnose, null);
            window.setContentView(root);
            return new NetPrinterDiagnoseViews(root);
        }
    }

    /**
     * Puts the IP into the intent under KEY_IP; passing null makes the screen close itself in
     * init.
     */
    public static void start(Context context, String ip) {
        Intent starter = new Intent(context, NetPrinterDiagnoseActivity.class);
        starter.putExtra(KEY_IP, ip);
        context.startActivity(starter);
    }
}
