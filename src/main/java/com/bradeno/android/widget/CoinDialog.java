/*
 * Shows a confirmation dialog for spending coins on an item described by a JSON object. When the
 * balance is enough it runs the exchange; when it is short it sends the user to a coin page
 * instead. The constructor connects a CoinTaskRequest to this dialog as its callback, inflates the
 * views, then fills them from the data, so bindData relies on initViews having set every view
 * field. Which action the button gets is decided once, from AppConfig.coin and the item's coin
 * price. Exchange outcomes return through the CoinCallback methods and are passed on to the
 * optional ResultListener.
 */
package com.bradeno.android.widget;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.bradeno.android.R;
import com.bradeno.android.activity.CoinExplain;
import com.bradeno.android.activity.VipExplain;
import com.bradeno.android.util.AppConfig;
import com.bradeno.android.util.CoinTaskRequest;

import java.util.Map;

import me.sydezo.android.xbase.util.SpanUtils;
import me.sydezo.android.xbase.widget.SizedDialog;

public class CoinDialog extends SizedDialog implements CoinTaskRequest.CoinCallback {
    private TextView title1View;
    private TextView title2View;
    private TextView coinTextView;
    private TextView balanceTextView;
    private ImageView coinSwitchView;
    private TextView msg1View;
    private Button submitButton;
    public ProgressDialog progressDialog;

    /**
     * Created in the constructor with this dialog as its callback, so its success, error and
     * shortage reports arrive at the methods below.
     */
    private CoinTaskRequest exchangeHelper = null;
    private Context context = null;
    private Activity activity = null;
    /**
     * Item description read by bindData; the same object is passed to exchangeHelper.request when
     * the user confirms.
     */
    private JSONObject data = null;
    private ResultListener listener;

    public CoinDialog(Activity context, int w, int h, JSONObject data, ResultListener listener) {
        super(context, R.layout.coin_win, w, h);
        activity = context;
        this.context = context;
        this.data = data;
        this.listener = listener;

        // The callback is registered before bindData, so it is in place by the time the submit
        // button can start a request.
        this.exchangeHelper = new CoinTaskRequest(context);
        exchangeHelper.setCallback(this);

        initViews();
        bindData();
    }

    private void initViews() {
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflates a fresh copy of the layout and makes it the content view, so the findViewById
        // lookups below resolve against this copy.
        RelativeLayout layout = (RelativeLayout) layoutInflater.inflate(R.layout.coin_win, null);
        this.setContentView(layout);

        title1View = (TextView) layout.findViewById(R.id.title1);
        title2View = (TextView) layout.findViewById(R.id.title2);
        coinSwitchView = (ImageView) layout.findViewById(R.id.coinSwitch);
        coinTextView = (TextView) layout.findViewById(R.id.coinText);
        msg1View = (TextView) layout.findViewById(R.id.msg1);
        balanceTextView = (TextView) layout.findViewById(R.id.leftCoin);

        submitButton = (Button) layout.findViewById(R.id.submit);
    }

    public void setButtonText(String text) {
        submitButton.setText(text);
    }

    /**
     * When title1, title2 or msg1 is empty, its view is hidden. When btnText is empty, the
     * layout's button text is kept. The price is compared with AppConfig.coin only here, so
     * a later balance change does not rebind the button.
     */
    public void bindData() {
        if (SpanUtils.isEmpty(data.get("title1"))) {
            title1View.setVisibility(View.GONE);
        } else {
            title1View.setVisibility(View.VISIBLE);
            title1View.setText(data.get("title1").toString());
        }

        if (SpanUtils.isEmpty(data.get("title2"))) {
            title2View.setVisibility(View.GONE);
        } else {
            title2View.setVisibility(View.VISIBLE);
            title2View.setText(data.get("title2").toString());
        }

        if (SpanUtils.isEmpty(data.get("msg1"))) {
            msg1View.setVisibility(View.GONE);
        } else {
            msg1View.setVisibility(View.VISIBLE);
            msg1View.setText(data.get("msg1").toString());
            msg1View.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, VipExplain.class);
                    // Request code 1; the result goes to the host activity's onActivityResult, not
                    // to this dialog.
                    activity.startActivityForResult(intent, 1);
                }
            });
        }

        if (!SpanUtils.isEmpty(data.get("btnText"))) {
            submitButton.setText(data.get("btnText").toString());
        }

        // Default balance text; the shortage branch below replaces it with a coloured version.
        balanceTextView.setText("书币余额: " + AppConfig.coin + "个");

        // Example: with AppConfig.coin at 30 and a coin value of 50, 30 < 50 takes the shortage
        // branch; a balance of 50 or more takes the exchange branch.
        final int coin = SpanUtils.toInt(data.get("coin"));
        coinTextView.setText("" + coin + " 个");
        if (AppConfig.coin < coin) {
            // Not enough coins: highlight the shortage and send the user to the coin page instead
            coinSwitchView.setImageResource(R.drawable.switch4_on);

            String label = "书币余额: " + AppConfig.coin + "个 (余额不足)";
            // The red span starts just after "(" and ends at the index of the closing ")", so only
            // the shortage note is coloured, not the balance figure.
            balanceTextView.setText(SpanUtils.colorText(label, label.indexOf("(") + 1, label.length() - 1, Color.RED));

            submitButton.setText("获取优惠书币");
            submitButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, CoinExplain.class);
                    // Request code 2 lets the host activity's onActivityResult tell this return
                    // apart from the VIP page's code 1.
                    activity.startActivityForResult(intent, 2);
                }
            });
        } else {
            coinSwitchView.setImageResource(R.drawable.switch3_on);

            submitButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Sends the whole data object; the outcome arrives later through onSuccess,
                    // onError or onCoinShortage.
                    exchangeHelper.request(data);
                }
            });
        }
    }

    /**
     * Forwards the failure map unchanged; with no listener set the result is dropped, and the
     * dialog does not hide itself here.
     */
    @Override
    public void onError(Map result) {
        if(listener!=null){
            listener.onFailure(result);
        }
    }

    /**
     * Same forwarding for success, so closing the dialog after an exchange is left to the
     * listener.
     */
    @Override
    public void onSuccess(Map result) {
        if(listener!=null){
            listener.onSuccess(result);
        }
    }

    /**
     * Rewrites the balance label with the current AppConfig.coin and the shortage note as plain
     * text with no red span; the button keeps its exchange action.
     */
    @Override
    public void onCoinShortage(Map result) {
        String label = "书币余额: " + AppConfig.coin + "个 (余额不足)";
        balanceTextView.setText(label);
    }

    public ResultListener getListener() {
        return listener;
    }

    public void setListener(ResultListener listener) {
        this.listener = listener;
    }

    /**
     * Receives the exchange results; both methods get the map that CoinTaskRequest reported.
     */
    public interface ResultListener{
        void onSuccess(Map result);
        void onFailure(Map result);
    }
}
