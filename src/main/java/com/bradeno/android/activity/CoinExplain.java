/*
 * Coin purchase screen: shows the current coin balance and five coin packages, each read from a
 * product map through AppConfig.findProduct, and opens one shared PayDialog for the package
 * chosen. onCreate wires views and listeners, fills in prices, then builds the dialog around
 * orderParams. startPurchase overwrites orderParams with the chosen product's name and price
 * before bindData and show. onSuccess adds the product's "num" to AppConfig.coin, copies it into
 * AppConfig.user and the label, and sets Find's refresh flag.
 */
package com.bradeno.android.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.umeng.socialize.UMShareAPI;
import com.bradeno.android.R;
import com.bradeno.android.util.AppConfig;
import com.bradeno.android.util.ShareManager;
import com.bradeno.android.widget.PayDialog;

import java.util.Map;

import me.sydezo.android.xbase.activity.MyActivity;
import me.sydezo.android.xbase.util.AppUtils;
import me.sydezo.android.xbase.util.SpanUtils;

public class CoinExplain extends MyActivity implements View.OnClickListener, PayDialog.PayListener {
    /**
     * Set in onCreate and cleared in onDestroy, so it is null whenever this screen is not alive.
     */
    public static CoinExplain instance = null;

    private Context context = null;
    private ImageView backIcon = null;
    private TextView leftCoinText = null;

    private TextView coin1Name = null;
    private TextView coin2Name = null;
    private TextView coin5Name = null;
    private TextView coin10Name = null;
    private TextView coin30Name = null;

    private TextView coin1Title = null;
    private TextView coin2Title = null;
    private TextView coin5Title = null;
    private TextView coin10Title = null;
    private TextView coin30Title = null;

    private Button buyCoin1Button = null;
    private Button buyCoin2Button = null;
    private Button buyCoin5Button = null;
    private Button buyCoin10Button = null;
    private Button buyCoin30Button = null;
    private TextView shareText = null;

    /**
     * One order object reused for every purchase; startPurchase rewrites its product keys each
     * time, and keys it does not touch keep their initPayDialog values.
     */
    private JSONObject orderParams = new JSONObject();
    private PayDialog payDialog;

    /**
     * Set by startPurchase and read by onSuccess for the coin count, so a purchase must start here
     * before a success callback.
     */
    private Map selectedProduct;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppUtils.tintStatusBar(this);
        setContentView(R.layout.coin_explain);
        instance = this;
        context = this;

        // initViews must run before bindListeners and showPrices, which use the views it looks up;
        // the dialog is built last.
        initViews();
        bindListeners();
        showPrices();
        initPayDialog();
    }

    private void initViews() {
        backIcon = (ImageView)findViewById(R.id.backIcon);
        shareText = (TextView)findViewById(R.id.share);

        // 剩余金币
        leftCoinText = (TextView)findViewById(R.id.leftCoin);

        // 商品名称
        coin1Name = (TextView)findViewById(R.id.coin1Text1);
        coin2Name = (TextView)findViewById(R.id.coin2Text1);
        coin5Name = (TextView)findViewById(R.id.coin5Text1);
        coin10Name = (TextView)findViewById(R.id.coin10Text1);
        coin30Name = (TextView)findViewById(R.id.coin30Text1);

        // 商品标题
        coin1Title = (TextView)findViewById(R.id.coin1Text2);
        coin2Title = (TextView)findViewById(R.id.coin2Text2);
        coin5Title = (TextView)findViewById(R.id.coin5Text2);
        coin10Title = (TextView)findViewById(R.id.coin10Text2);
        coin30Title = (TextView)findViewById(R.id.coin30Text2);

        // 购买按钮
        buyCoin1Button = (Button)findViewById(R.id.btnCoin1);
        buyCoin2Button = (Button)findViewById(R.id.btnCoin2);
        buyCoin5Button = (Button)findViewById(R.id.btnCoin5);
        buyCoin10Button = (Button)findViewById(R.id.btnCoin10);
        buyCoin30Button = (Button)findViewById(R.id.btnCoin30);
    }

    private void bindListeners() {
        backIcon.setOnClickListener(this);
        shareText.setOnClickListener(this);

        buyCoin1Button.setOnClickListener(this);
        buyCoin2Button.setOnClickListener(this);
        buyCoin5Button.setOnClickListener(this);
        buyCoin10Button.setOnClickListener(this);
        buyCoin30Button.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.backIcon:
                finish();
                break;

            case R.id.share:
                ShareManager.showShareBoard(this);
                break;

            case R.id.btnCoin1:
                // Each button maps to a fixed product number that startPurchase looks up through
                // AppConfig.findProduct.
                startPurchase("106");
                break;

            case R.id.btnCoin2:
                startPurchase("107");
                break;

            case R.id.btnCoin5:
                startPurchase("108");
                break;

            case R.id.btnCoin10:
                startPurchase("109");
                break;

            case R.id.btnCoin30:
                startPurchase("110");
                break;
        }
    }

    // 显示商品价格
    private void showPrices() {
        // The balance comes from the shared AppConfig.coin; refreshCoinText writes the same text
        // after a purchase.
        leftCoinText.setText(""+AppConfig.coin+"");

        Map coin1Product = AppConfig.findProduct("");
        Map coin2Product = AppConfig.findProduct("");
        Map coin5Product = AppConfig.findProduct("");
        Map coin10Product = AppConfig.findProduct("");
        Map coin30Product = AppConfig.findProduct("");

        coin2Name.setText(SpanUtils.toText(coin2Product.get("name"), ""));
        coin5Name.setText(SpanUtils.toText(coin5Product.get("name"), ""));
        coin10Name.setText(SpanUtils.toText(coin10Product.get("name"), ""));
        coin30Name.setText(SpanUtils.toText(coin30Product.get("name"), ""));

        coin2Title.setText(SpanUtils.toText(coin2Product.get("title"), ""));
        coin5Title.setText(SpanUtils.toText(coin5Product.get("title"), ""));
        coin10Title.setText(SpanUtils.toText(coin10Product.get("title"), ""));
        coin30Title.setText(SpanUtils.toText(coin30Product.get("title"), ""));

        // Every package button shows that product's "newPrice" as its label.
        buyCoin1Button.setText(""+coin1Product.get("newPrice"));
        buyCoin2Button.setText(""+coin2Product.get("newPrice"));
        buyCoin5Button.setText(""+coin5Product.get("newPrice"));
        buyCoin10Button.setText(""+coin10Product.get("newPrice"));
        buyCoin30Button.setText(""+coin30Product.get("newPrice"));
    }

    /**
     * Sets the order defaults: type 2, times 1, money 10 and the current user; money is replaced
     * by the package price on each startPurchase. The dialog is 90% of the screen width wide and
     * 80% of it tall, for example 972 by 864 px on a 1080 px wide screen.
     */
    private void initPayDialog() {
        orderParams.put("type", 2);
        orderParams.put("times", 1);
        orderParams.put("money", 10);
        orderParams.put("userId", AppConfig.userId);

        double width = AppUtils.screenWidth*0.9;
        double height = AppUtils.screenWidth*0.8;
        payDialog = new PayDialog(this, (int)width, (int)height, orderParams, this);
    }

    // 开始购买(productId是商品编号)
    private void startPurchase(String productId) {
        selectedProduct = AppConfig.findProduct(productId);

        // The price is turned into a double and written to both money and price, so the two always
        // match for a purchase.
        double newPrice = SpanUtils.toDouble(selectedProduct.get("newPrice"));
        String name = SpanUtils.toText(selectedProduct.get("name"), "");
        orderParams.put("title1", ""+name);
        orderParams.put("name", "");
        orderParams.put("detail", ""+name);
        orderParams.put("money", newPrice);
        orderParams.put("price", newPrice);

        orderParams.put("productId", productId);

        orderParams.put("btnText", "");
        // Called after all keys are written, so the dialog binds the chosen package's values
        // rather than the previous ones.
        payDialog.bindData();

        payDialog.getWindow().setBackgroundDrawableResource(R.drawable.coin_pay_bg);
        payDialog.show();
    }

    @Override
    public void onSuccess(Map order) {
        payDialog.hide();

        // The count is read as an int and widened to double; the compound addition converts it
        // back to the type of AppConfig.coin, for example a balance of 20 plus a 5-coin package
        // gives 25.
        double num = SpanUtils.toInt(selectedProduct.get("num"));
        AppConfig.coin += num;
        AppConfig.user.put("coin", AppConfig.coin);
        refreshCoinText();

        AppUtils.showInfoToast(context, "");
        // Sets Find's static refreshOnResume flag so that screen can pick up the new balance.
        Find.refreshOnResume = true;
    }

    // 刷新金币文字
    public void refreshCoinText() {
        leftCoinText.setText(""+AppConfig.coin+"");
    }

    @Override
    public void onFailure(Map order) {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        // Passes activity results to the share SDK so share flows started from ShareManager can
        // finish.
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        instance = null;
    }
}
