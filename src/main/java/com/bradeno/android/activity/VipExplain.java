/*
 * Membership purchase screen listing five plans. onCreate finds the views, binds clicks, fills
 * names, titles and prices from AppConfig.findProduct maps, then builds a single PayDialog from
 * the payParams object. Each plan button calls startPurchase with a fixed product id; it stores
 * the product map in priceInfo, overwrites the purchase keys in payParams, calls bindData and
 * shows the dialog. PayDialog reports back through onSuccess, which updates the membership fields
 * in AppConfig and the user map and sets a flag on Find; onFailure does nothing.
 */
package com.bradeno.android.activity;

import android.content.Context;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.bradeno.android.R;
import com.bradeno.android.util.AppConfig;
import com.bradeno.android.widget.PayDialog;

import java.util.Date;
import java.util.Map;

import me.sydezo.android.xbase.activity.MyActivity;
import me.sydezo.android.xbase.util.AppUtils;
import me.sydezo.android.xbase.util.SpanUtils;
import me.sydezo.http.DateUtil;

public class VipExplain extends MyActivity implements OnClickListener, PayDialog.PayListener {

	private Context context = null;
	private PayDialog payDialog;
	/**
	 * Product map of the most recently started purchase; onSuccess reads it, so it depends on
	 * startPurchase having run first.
	 */
	private Map priceInfo;
	
	private ImageView backIcon = null;
	private TextView vip1NameText = null;
	private TextView vip3NameText = null;
	private TextView vip6NameText = null;
	private TextView vip12NameText = null;
	private TextView vip24NameText = null;
	private TextView vip1TitleText = null;
	private TextView vip3TitleText = null;
	private TextView vip6TitleText = null;
	private TextView vip12TitleText = null;
	private TextView vip24TitleText = null;
	private TextView vip1OldPriceText = null;
	private TextView vip3OldPriceText = null;
	private TextView vip6OldPriceText = null;
	private TextView vip12OldPriceText = null;
	private TextView vip24OldPriceText = null;
	private Button vip1Button = null;
	private Button vip3Button = null;
	private Button vip6Button = null;
	private Button vip12Button = null;
	private Button vip24Button = null;
	/**
	 * Built once in setupPayDialog and reused; each startPurchase overwrites the same per-product
	 * keys.
	 */
	private JSONObject payParams = new JSONObject();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		AppUtils.tintStatusBar(this);
		setContentView(R.layout.vip_explain);
		this.context = this;
		
		initViews();
		bindListeners();
		fillPrices();
		setupPayDialog();
	}

	private void initViews() {
		backIcon = (ImageView) findViewById(R.id.backIcon);
		vip1NameText = (TextView) findViewById(R.id.vip1Text1);
		vip3NameText = (TextView) findViewById(R.id.vip3Text1);
		vip6NameText = (TextView) findViewById(R.id.vip6Text1);
		vip12NameText = (TextView) findViewById(R.id.vip12Text1);
		vip24NameText = (TextView) findViewById(R.id.vip24Text1);
		vip1TitleText = (TextView) findViewById(R.id.vip1Text2);
		vip3TitleText = (TextView) findViewById(R.id.vip3Text2);
		vip6TitleText = (TextView) findViewById(R.id.vip6Text2);
		vip12TitleText = (TextView) findViewById(R.id.vip12Text2);
		vip24TitleText = (TextView) findViewById(R.id.vip24Text2);
		vip1OldPriceText = (TextView) findViewById(R.id.vip1Text3);
		vip3OldPriceText = (TextView) findViewById(R.id.vip3Text3);
		vip6OldPriceText = (TextView) findViewById(R.id.vip6Text3);
		vip12OldPriceText = (TextView) findViewById(R.id.vip12Text3);
		vip24OldPriceText = (TextView) findViewById(R.id.vip24Text3);
		vip1Button = (Button) findViewById(R.id.btnVip1);
		vip3Button = (Button) findViewById(R.id.btnVip3);
		vip6Button = (Button) findViewById(R.id.btnVip6);
		vip12Button = (Button) findViewById(R.id.btnVip12);
		vip24Button = (Button) findViewById(R.id.btnVip24);
	}

	private void bindListeners() {
		backIcon.setOnClickListener(this);
		vip1Button.setOnClickListener(this);
		vip3Button.setOnClickListener(this);
		vip6Button.setOnClickListener(this);
		vip12Button.setOnClickListener(this);
		vip24Button.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// The buttons map to product ids 101 to 105, in the order 1, 3, 6, 12 and 24.
		switch (v.getId()) {
		case R.id.backIcon:
			finish();
			break;
		case R.id.btnVip1:
			startPurchase("101");
			break;
		case R.id.btnVip3:
			startPurchase("102");
			break;
		case R.id.btnVip6:
			startPurchase("103");
			break;
		case R.id.btnVip12:
			startPurchase("104");
			break;
		case R.id.btnVip24:
			startPurchase("105");
			break;
		}
	}

	/**
	 * Names, titles and old prices go through SpanUtils.toText with an empty fallback, while the
	 * buttons show newPrice through string concatenation.
	 */
	private void fillPrices() {
		Map vip1Info = AppConfig.findProduct("");
		Map vip3Info = AppConfig.findProduct("");
		Map vip6Info = AppConfig.findProduct("");
		Map vip12Info = AppConfig.findProduct("");
		Map vip24Info = AppConfig.findProduct("");

		vip3NameText.setText(SpanUtils.toText(vip3Info.get("name"), ""));
		vip6NameText.setText(SpanUtils.toText(vip6Info.get("name"), ""));
		vip12NameText.setText(SpanUtils.toText(vip12Info.get("name"), ""));
		vip24NameText.setText(SpanUtils.toText(vip24Info.get("name"), ""));
		
		vip1TitleText.setText(SpanUtils.toText(vip1Info.get("oldPrice"), "")+"");
		vip3TitleText.setText(SpanUtils.toText(vip3Info.get("title"), ""));
		vip6TitleText.setText(SpanUtils.toText(vip6Info.get("title"), ""));
		vip12TitleText.setText(SpanUtils.toText(vip12Info.get("title"), ""));
		vip24TitleText.setText(SpanUtils.toText(vip24Info.get("title"), ""));
		vip3OldPriceText.setText(SpanUtils.toText(vip3Info.get("oldPrice"), "")+"");
		vip6OldPriceText.setText(SpanUtils.toText(vip6Info.get("oldPrice"), "")+"");
		vip12OldPriceText.setText(SpanUtils.toText(vip12Info.get("oldPrice"), "")+"");
		vip24OldPriceText.setText(""+SpanUtils.toText(vip24Info.get("oldPrice"), ""));
		// setFlags replaces the paint's flags rather than adding to them, so ANTI_ALIAS_FLAG is
		// passed together with the strike-through to keep the text smoothed.
		vip24OldPriceText.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);

		vip1Button.setText(vip1Info.get("newPrice")+"");
		vip3Button.setText(vip3Info.get("newPrice")+"");
		vip6Button.setText(vip6Info.get("newPrice")+"");
		vip12Button.setText(vip12Info.get("newPrice")+"");
		vip24Button.setText(vip24Info.get("newPrice")+"");
	}
	
	private void setupPayDialog() {
		// money starts at 10 and is replaced with the plan price by each startPurchase.
		payParams.put("type", 1);
		payParams.put("times", 1);
		payParams.put("money", 10);
		payParams.put("userId", AppConfig.userId);
		// Both sizes come from the screen width and are truncated by the cast, e.g. a width of
		// 1080 gives 972 and 864.
		payDialog = new PayDialog(this, (int) (AppUtils.screenWidth * 0.9), (int) (AppUtils.screenWidth * 0.8), payParams, this);
	}

	private void startPurchase(String productId) {
		priceInfo = AppConfig.findProduct(productId);
		// Both money and price receive the same newPrice, parsed as a double.
		double price = SpanUtils.toDouble(priceInfo.get("newPrice"));
		String title = SpanUtils.toText(priceInfo.get("name"), "")+"";
		payParams.put("title1", ""+title);
		payParams.put("name", "");
		payParams.put("detail", "会员服务费详情:" + title);
		payParams.put("money", price);
		payParams.put("price", price);
		payParams.put("productId", productId);
		payParams.put("btnText", "");
		// bindData runs after all keys are updated, so the dialog is refreshed with this product's
		// values before it is shown.
		payDialog.bindData();
		payDialog.getWindow().setBackgroundDrawableResource(R.drawable.vip_pay_bg);
		payDialog.show();
	}

	@Override
	public void onSuccess(Map data) {
		payDialog.hide();
		Date date = new Date();
		AppConfig.isVip = true;
		// vipLevel is an int read from priceInfo minus 98; the switch maps levels 3 to 7 to 1, 3,
		// 6, 12 and 24 months, and any other level keeps the previous vipMonths.
		AppConfig.vipLevel = SpanUtils.toInt(priceInfo.get(""))-98;
		switch (AppConfig.vipLevel) {
			case 3:
				AppConfig.vipMonths = 1;
				break;
			case 4:
				AppConfig.vipMonths = 3;
				break;
			case 5:
				AppConfig.vipMonths = 6;
				break;
			case 6:
				AppConfig.vipMonths = 12;
				break;
			case 7:
				AppConfig.vipMonths = 24;
				break;
			default:
				break;
		}

		//设置会员天数
		AppConfig.vipEndDate += AppConfig.vipMonths*30;
		AppConfig.user.put("vip", AppConfig.vipLevel);
		AppConfig.user.put("vipSdate", date.getTime());
		AppConfig.user.put("vipEdate", DateUtil.addDays(date, AppConfig.vipEndDate));
		AppUtils.showInfoToast(context, "");
		// Sets Find's static refreshOnResume flag after the membership fields have changed.
		Find.refreshOnResume = true;
	}

	/**
	 * A failed payment leaves the dialog and all membership state unchanged.
	 */
	@Override
	public void onFailure(Map data) {
		
	}
}
