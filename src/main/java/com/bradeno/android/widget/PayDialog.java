/*
 * Shows a payment dialog for an amount taken from a JSON object and lets the user pick one of
 * three payment types before an order is created. The constructor builds a PayManager with this
 * dialog as its callback, inflates and wires the views, and fills them from the data. Only then
 * does it select PAY_TYPE_ZFB, because selectPayType reads the switch tag that updateHongbaoState
 * sets during bindData. The hongbao option can be selected only when the shown hongbao balance
 * covers the shown amount, and both values are parsed back from their TextViews each time.
 * Submitting adds payType to the data object and passes it to createOrder, whose results return
 * through the PayCallback methods.
 */
package com.bradeno.android.widget;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.bradeno.android.R;
import com.bradeno.android.util.PayManager;

import java.util.Map;

import me.sydezo.android.xbase.util.AppUtils;
import me.sydezo.android.xbase.util.SpanUtils;
import me.sydezo.android.xbase.widget.SizedDialog;
import me.sydezo.http.RandomUtils;

public class PayDialog extends SizedDialog implements PayManager.PayCallback {
    public static final int PAY_TYPE_WEIXIN = 1;
    public static final int PAY_TYPE_ZFB = 2;
    public static final int PAY_TYPE_HONGBAO = 3;

    private TextView title1View;
    private TextView title2View;
    private RelativeLayout weixinLayout;
    private ImageView weixinSwitch;
    private RelativeLayout zfbLayout;
    private ImageView zfbSwitch;
    private RelativeLayout hongbaoLayout;
    private ImageView hongbaoSwitch;
    private TextView hongbaoBalanceView;
    private TextView moneyTextView;
    private Button submitButton;
    public ProgressDialog progressDialog;

    private PayManager payHelper = null;
    private IWXAPI wxApi;
    private Context context = null;
    private JSONObject data = null;
    /**
     * Current selection, written only by selectPayType and copied into data on submit; the
     * constructor replaces the initial 1 with PAY_TYPE_ZFB.
     */
    private int payType = 1;
    private PayListener listener;
    public String orderId;

    public PayDialog(Activity context, int w, int h, JSONObject data, PayListener listener) {
        super(context, R.layout.pay_win, w, h);
        this.context = context;
        this.data = data;
        this.listener = listener;

        payHelper = new PayManager(context);
        payHelper.setCallback(this);

        initViews();
        bindData();
        selectPayType(PAY_TYPE_ZFB);

        // Read only by the weixin click listener, which cannot fire before the constructor
        // returns, so taking it from payHelper last still works.
        wxApi = payHelper.wxApi;
    }

    private void initViews() {
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        RelativeLayout layout = (RelativeLayout) layoutInflater.inflate(R.layout.pay_win, null);
        this.setContentView(layout);

        title1View = (TextView) layout.findViewById(R.id.title1);
        title2View = (TextView) layout.findViewById(R.id.title2);
        weixinLayout = (RelativeLayout) layout.findViewById(R.id.weixinLayout);
        weixinSwitch = (ImageView) layout.findViewById(R.id.weixinSwitch);
        zfbLayout = (RelativeLayout) layout.findViewById(R.id.zfbLayout);
        zfbSwitch = (ImageView) layout.findViewById(R.id.zfbSwitch);
        hongbaoLayout = (RelativeLayout) layout.findViewById(R.id.hongbaoLayout);
        hongbaoSwitch = (ImageView) layout.findViewById(R.id.hongbaoSwitch);
        hongbaoBalanceView = (TextView) layout.findViewById(R.id.hongbaoBalance);
        // The hongbao balance starts at "0" and is changed only when onBalanceShortage reports a
        // money value.
        hongbaoBalanceView.setText("0");
        moneyTextView = (TextView) layout.findViewById(R.id.moneyText);

        submitButton = (Button) layout.findViewById(R.id.submit);

        weixinLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // WeChat must be installed and support a recent enough API level
                if (wxApi.isWXAppInstalled()) {
                    // If either check fails, payType stays as it was and only an error toast is
                    // shown; the threshold is compared with the value the SDK reports.
                    if (wxApi.getWXAppSupportAPI() >= 570425345) {
                        selectPayType(PAY_TYPE_WEIXIN);
                    } else {
                        AppUtils.showErrorToast(context, "你的微信版本过低,请更新最新版本");
                    }
                } else {
                    AppUtils.showErrorToast(context, "请先安装微信");
                }
            }
        });

        zfbLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectPayType(PAY_TYPE_ZFB);
            }
        });

        hongbaoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both numbers are read back from the views, and substring(1) drops the leading
                // currency sign, so "￥6.00" gives 6.0. When the balance is lower, the tap does
                // nothing and shows no message.
                double balance = Double.parseDouble(hongbaoBalanceView.getText().toString());
                String moneyStr = moneyTextView.getText().toString();
                double expense = Double.parseDouble(moneyStr.substring(1, moneyStr.length()));
                if (balance >= expense) {
                    selectPayType(PAY_TYPE_HONGBAO);
                }
            }
        });

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Writes into the caller's JSON object, so after submit that object carries the
                // chosen type.
                data.put("payType", payType);
                payHelper.createOrder(data);
            }
        });
    }

    public void setButtonText(String text) {
        submitButton.setText(text);
    }

    public void selectPayType(int type) {
        payType = type;
        if (type == PAY_TYPE_WEIXIN) {
            weixinSwitch.setImageResource(R.drawable.switch3_on);
        } else {
            weixinSwitch.setImageResource(R.drawable.switch3_off);
        }
        if (type == PAY_TYPE_ZFB) {
            zfbSwitch.setImageResource(R.drawable.switch3_on);
        } else {
            zfbSwitch.setImageResource(R.drawable.switch3_off);
        }
        if (type == PAY_TYPE_HONGBAO) {
            hongbaoSwitch.setImageResource(R.drawable.switch3_on);
        } else {
            // Keep the disabled icon when the balance is too low
            int tag = Integer.parseInt(hongbaoSwitch.getTag().toString());
            if (tag != R.drawable.switch4_on) {
                hongbaoSwitch.setImageResource(R.drawable.switch3_off);
            }
        }
    }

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

        if (!SpanUtils.isEmpty(data.get("btnText"))) {
            submitButton.setText(data.get("btnText").toString());
        }

        // The currency sign is added here and stripped again by substring(1) wherever the amount
        // is parsed, so money must be a plain number string.
        moneyTextView.setText("￥" + data.getString("money"));
        updateHongbaoState();
    }

    /**
     * Example: with the initial balance of 0 and money "12.5", 0 < 12.5 turns the balance gray and
     * the switch to switch4_on; with money "0", 0 >= 0 turns it red and selectable. The tag
     * mirrors the drawable so selectPayType can tell the two states apart.
     */
    private void updateHongbaoState() {
        double balance = Double.parseDouble(hongbaoBalanceView.getText().toString());
        String moneyStr = moneyTextView.getText().toString();
        double expense = Double.parseDouble(moneyStr.substring(1, moneyStr.length()));
        if (balance >= expense) {
            hongbaoBalanceView.setTextColor(Color.RED);
            hongbaoSwitch.setImageResource(R.drawable.switch3_off);
            hongbaoSwitch.setTag(R.drawable.switch3_off);
        } else {
            hongbaoBalanceView.setTextColor(Color.GRAY);
            hongbaoSwitch.setImageResource(R.drawable.switch4_on);
            hongbaoSwitch.setTag(R.drawable.switch4_on);
        }
    }

    /**
     * Failures and successes from PayManager go straight to the listener; with no listener set
     * they are dropped, and the dialog does not hide itself.
     */
    @Override
    public void onError(Map result) {
        if(listener!=null){
            listener.onFailure(result);
        }
    }

    @Override
    public void onSuccess(Map result) {
        if(listener!=null){
            listener.onSuccess(result);
        }
    }

    @Override
    public void onBalanceShortage(Map result) {
        // The reported money goes through RandomUtils.roundWithMode before it is shown, and the
        // selection then falls back to PAY_TYPE_ZFB.
        double money = RandomUtils.roundWithMode(Double.parseDouble(result.get("money").toString()), 2, 2);
        hongbaoBalanceView.setText("" + money);
        selectPayType(PAY_TYPE_ZFB);
    }

    public PayListener getListener() {
        return listener;
    }

    public void setListener(PayListener listener) {
        this.listener = listener;
    }

    public interface PayListener{
        void onSuccess(Map result);
        void onFailure(Map result);
    }
}
