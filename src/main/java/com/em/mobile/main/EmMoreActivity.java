/*
 * Shows the user's own profile screen (avatar, signature, online state and balance) and routes
 * taps on its rows to other screens. onCreate looks up the views, attaches this activity as click
 * and touch listener, then loads data: when not offline it asks the service for a fresh vCard,
 * otherwise it reads the cached avatar and signature. Service results arrive on AIDL callback
 * stubs and are posted as messages to uiHandler, which updates the views. An avatar change runs as
 * a chain of results: camera (25) or gallery (26), then crop (27), then upload and refresh. The
 * static instance lets the callbacks reach the live screen and is cleared in onDestroy.
 */
package com.em.mobile.main;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.os.RemoteException;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.em.mobile.EmAboutActivity;
import com.em.mobile.EmChangeStateActivity;
import com.em.mobile.EmEnterAppsActivity;
import com.em.mobile.EmFunctionActivity;
import com.em.mobile.EmMainActivity;
import com.em.mobile.EmNotifyActivity;
import com.em.mobile.EmSaveActivity;
import com.em.mobile.EmSelfBrowserActivity;
import com.em.mobile.EmSignActivity;
import com.em.mobile.EmTransportActivity1;
import com.em.mobile.R;
import com.em.mobile.aidl.Em95040AIDL;
import com.em.mobile.aidl.EmVCard;
import com.em.mobile.common.EmActivity;
import com.em.mobile.common.IndividualSetting;
import com.em.mobile.common.IndividualSetting.IndividualState;
import com.em.mobile.common.PersonInfo;
import com.em.mobile.service.EmNetManager;
import com.em.mobile.service.aidl.Em95040Interface;
import com.em.mobile.service.aidl.EmVCardInterface;
import com.em.mobile.util.EmApplication;
import com.umeng.fb.UMFeedbackService;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.jivesoftware.smack.util.Base64;
import org.jivesoftware.smack.util.StringUtils;

public class EmMoreActivity extends EmActivity implements View.OnClickListener, View.OnTouchListener {
    /**
     * Set at the end of onCreate and cleared in onDestroy. EmVCardResultImpl posts its refresh
     * through it, so a result that arrives while it is null updates only the roster cache.
     */
    public static EmMoreActivity instance = null;
    ImageView myphoto, myeditphoto; View btnlogoff;
    RelativeLayout istate, iaccount, itransport, ienterapps, idisturb, ifunction, ifeedback, iabout, signlayout;
    RelativeLayout ifunctionintroduce, isave;
    TextView mysign, textbalance;
    ScrollView svMore;
    RelativeLayout rlTopTitle;
    /**
     * When true, the next SHOWSTATE or SHOWOFFLINESTATE message also shows a centered toast and
     * then resets it to false, so each set yields at most one toast. Nothing in this class sets it
     * true; the handler only reads and clears it.
     */
    public boolean isMoreChangeState = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_more);

        // initView must run before setListener because the listeners are attached to the fields it
        // fills; a view missing from activity_more would leave a null field and fail there.
        initView();
        setListener();
        initData();

        instance = this;
    }

    private void initView() {
        istate = (RelativeLayout) findViewById(R.id.istate);
        iaccount = (RelativeLayout) findViewById(R.id.iaccount);
        itransport = (RelativeLayout) findViewById(R.id.itransport);
        ienterapps = (RelativeLayout) findViewById(R.id.ienterapps);
        idisturb = (RelativeLayout) findViewById(R.id.idisturb);
        ifunction = (RelativeLayout) findViewById(R.id.ifunction);

        // 添加签名控件
        signlayout = (RelativeLayout) findViewById(R.id.signlayout);
        mysign = (TextView) findViewById(R.id.mysign);
        ifeedback = (RelativeLayout) findViewById(R.id.ifeedback);
        ifunctionintroduce = (RelativeLayout) findViewById(R.id.ifunctionintroduce);

        iabout = (RelativeLayout) findViewById(R.id.iabout);
        btnlogoff = findViewById(R.id.btnlogoff);
        myeditphoto = (ImageView) findViewById(R.id.myeditphoto);
        myphoto = (ImageView) findViewById(R.id.myphoto);
        textbalance = (TextView) findViewById(R.id.textbalance);
        isave = (RelativeLayout) findViewById(R.id.isave);

        rlTopTitle = (RelativeLayout) findViewById(R.id.rl_more_top);
        svMore = (ScrollView) findViewById(R.id.sv_more);

    }

    /**
     * The same activity serves as click and touch listener for every row; the touch handler only
     * changes pressed visuals and lets the click still fire.
     */
    private void setListener() {
        istate.setOnClickListener(this);
        iaccount.setOnClickListener(this);
        itransport.setOnClickListener(this);
        ienterapps.setOnClickListener(this);
        idisturb.setOnClickListener(this);
        ifunction.setOnClickListener(this);

        // 修改签名
        signlayout.setOnClickListener(this);
        mysign.setOnClickListener(this);

        // Both the signature container and its text get touch handling, so the pressed background
        // appears wherever in the area the finger lands.
        signlayout.setOnTouchListener(this);
        mysign.setOnTouchListener(this);

        ifeedback.setOnClickListener(this);
        ifunctionintroduce.setOnClickListener(this);
        iabout.setOnClickListener(this);
        myeditphoto.setOnClickListener(this);
        myeditphoto.setOnTouchListener(this);

        btnlogoff.setOnClickListener(this);
        btnlogoff.setOnTouchListener(this);
        isave.setOnClickListener(this);

        // The title bar has no case in onClick; its touch listener is what scrolls the page back
        // to the top.
        rlTopTitle.setOnClickListener(this);
        rlTopTitle.setOnTouchListener(this);
    }

    /**
     * Online or hidden users get a forced vCard fetch whose result lands in EmVCardResultImpl;
     * offline users see values from the local IndividualSetting cache instead.
     */
    private void initData() {

        String jid;
        try {
            // 如果没有脱机,则重新从net中更新头像数据
            if (EmNetManager.getInstance().getOnlineState() != IndividualState.OFFLINE.ordinal()) {
                EmNetManager.getInstance().AsyncgetVCardForce(EmNetManager.getInstance().getUserJid(),
                        new EmVCardResultImpl());
            } else {
                // An extra named "name" overrides the user's own JID: '@' becomes '#' and a fixed
                // service domain is appended, so "user@host" turns into "user#host@" plus that
                // domain.
                Bundle bundle = getIntent().getExtras();
                if (bundle != null) {
                    String name = bundle.getString("name");

                    jid = name.replace('@', '#') + "@im-service.example";
                } else {
                    jid = EmNetManager.getInstance().getUserJid();
                }
                IndividualSetting ins = IndividualSetting.getInstance(getApplicationContext());
                if (jid != null) {
                    // 头像
                    String avatar = ins.getAvatar(jid);
                    if (avatar != null) {
                        // The cached avatar is a Base64 string of image bytes; it is decoded and
                        // turned into a Drawable for the photo view.
                        byte[] imgBytes = Base64.decode(avatar);
                        Drawable drawPhoto = Drawable.createFromStream(new ByteArrayInputStream(imgBytes), "");
                        ImageView iv = (ImageView) findViewById(R.id.myphoto);
                        iv.setImageDrawable(drawPhoto);
                    }
                    // 签名
                    String sign = ins.getSign(jid);
                    if (sign != null) {
                        TextView mysign = (TextView) findViewById(R.id.mysign);
                        mysign.setText(sign);
                    }
                }
            }

        } catch (RemoteException e) {
        }

        // Posting SHOWSTATE instead of calling it inline makes the state label update run on the
        // main looper after onCreate returns. It runs even when the service call above threw,
        // since the RemoteException is ignored.
        Message msg = new Message();
        msg.what = SHOWSTATE;
        uiHandler.sendMessage(msg);

    }

    /**
     * The state is read again on every resume so the label reflects changes made while another
     * screen was in front. Online and hidden are also written to IndividualSetting; offline only
     * changes the label.
     */
    @Override
    protected void onResume() {
        super.onResume();
        TextView tvstate = (TextView) findViewById(R.id.textstate);
        try {
            // The service reports state as an int that is compared with the IndividualState
            // ordinals, so the enum order must match the service's numbering.
            if (EmNetManager.getInstance().getOnlineState() == IndividualState.ONLINE.ordinal()) {
                IndividualSetting.getInstance().setState(IndividualState.ONLINE, EmNetManager.getInstance().getUserJid());
                tvstate.setText(R.string.online);
            } else if (EmNetManager.getInstance().getOnlineState() == IndividualState.HIDE.ordinal()) {
                IndividualSetting.getInstance().setState(IndividualState.HIDE, EmNetManager.getInstance().getUserJid());
                tvstate.setText(getResources().getString(R.string.hide));
            } else {
                tvstate.setText(R.string.offline);
            }
        } catch (RemoteException e) {
        }
        // A fresh balance callback is registered on each resume; it unregisters itself after its
        // first result.
        try {
            EmNetManager.getInstance().get95040Balance(new Em95040ResultImpl());
        } catch (RemoteException e1) {
        }
    }

    @Override
    protected void onDestroy() {
        // Only clears the static reference if it still points at this object, so destroying an
        // older copy does not wipe a newer one.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    /**
     * Purely visual feedback: the method always returns false, so the event is not consumed and
     * the matching onClick still runs.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int id = v.getId();
        switch (id) {
        // Scrolls on every touch action, including ACTION_DOWN, so the page jumps to the top as
        // soon as the title is pressed.
        case R.id.rl_more_top:
            // 返回至顶部
            svMore.scrollTo(0, 0);
            break;
        case R.id.myeditphoto: {
            // The dark overlay is shown while the finger is down and hidden on UP or CANCEL; MOVE
            // events leave it as it is.
            ImageView ivDark = (ImageView) findViewById(R.id.iv_photo_dark);
            if (event.getAction() == MotionEvent.ACTION_UP) {
                ivDark.setVisibility(View.INVISIBLE);
            } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                ivDark.setVisibility(View.VISIBLE);
            } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                ivDark.setVisibility(View.INVISIBLE);
            }
        }
            break;
        case R.id.signlayout:
            // 点击签名区域
        case R.id.mysign: {
            if (event.getAction() == MotionEvent.ACTION_UP && signlayout != null) {
                signlayout.setBackgroundResource(R.drawable.signbg);
            } else if (event.getAction() == MotionEvent.ACTION_DOWN && signlayout != null) { // 修改选中后的背景颜色
                signlayout.setBackgroundResource(R.drawable.signbg_pressed);
            } else if (event.getAction() == MotionEvent.ACTION_CANCEL && signlayout != null)
                signlayout.setBackgroundResource(R.drawable.signbg);
            break;
        }
        // Swaps the logoff button between its pressed and normal drawables on DOWN, and on UP or
        // CANCEL.
        case R.id.btnlogoff: {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                v.setBackgroundResource(R.drawable.btn_finish);
            } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                v.setBackgroundResource(R.drawable.btn_finish_pressed);
            } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                v.setBackgroundResource(R.drawable.btn_finish);
            }
            break;
        }
        default:
            break;
        }
        return false;
    }

    public void onClick(View v) {
        switch (v.getId()) {
        // Index 0 of the list launches the camera with request 25 and index 1 opens an image
        // chooser with request 26; onActivityResult sends both on to cropping.
        case R.id.myeditphoto: {
            String[] mList = new String[2];
            mList[0] = getResources().getString(R.string.photograph);
            mList[1] = getResources().getString(R.string.selection_of_photo_album);

            AlertDialog.Builder listDia = new AlertDialog.Builder(this);

            listDia.setTitle(getResources().getString(R.string.contact_header));
            listDia.setCancelable(true);
            listDia.setItems(mList, new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {
                    if (which == 0) { // 拍照
                        Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
                        startActivityForResult(intent, 25);
                    } else if (which == 1) { // 相册
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_GET_CONTENT);
                        intent.setType("image/*");
                        startActivityForResult(Intent.createChooser(intent, getResources().getString(R.string.select_picture)),
                                26);
                    }
                }
            });

            AlertDialog dialog = listDia.create();
            dialog.setCanceledOnTouchOutside(true);
            dialog.show();
        }
            break;
        // 修改签名
        case R.id.signlayout:
        // The current signature text is passed as the "sign" extra, and the editor is started for
        // a result with request code 6.
        case R.id.mysign: {
            Intent intentSign = new Intent();
            intentSign.setClass(EmMoreActivity.this, EmSignActivity.class);
            TextView mysign = (TextView) EmMoreActivity.this.findViewById(R.id.mysign);
            String sign = mysign.getText().toString();
            intentSign.putExtra("sign", sign);
            EmMoreActivity.this.startActivityForResult(intentSign, 6);
            // The slide animation is applied through EmMainActivity.instance, so this and the
            // following row handlers require that static to be non-null.
            EmMainActivity.instance.overridePendingTransition(R.anim.more_enter_right, R.anim.more_exit_left);
        }
            break;

        case R.id.istate: {
            Intent intent1 = new Intent();
            intent1.setClass(EmMoreActivity.this, EmChangeStateActivity.class);
            startActivity(intent1);
            EmMainActivity.instance.overridePendingTransition(R.anim.more_enter_right, R.anim.more_exit_left);
        }
            break;
        // Opens the in-app browser screen with apptype PCLOUD_BALANCE rather than a URL.
        case R.id.iaccount: { // 弹出账户信息窗体
            Bundle bundle = new Bundle();
            bundle.putString("apptype", "PCLOUD_BALANCE");

            Intent mIntent = new Intent();
            mIntent.putExtras(bundle);
            mIntent.setClass(EmMoreActivity.this, EmSelfBrowserActivity.class);
            startActivity(mIntent);
            EmMainActivity.instance.overridePendingTransition(R.anim.more_enter_right, R.anim.more_exit_left);
        }
            break;
        // The transport screen opens only when the service state is not offline; otherwise the
        // user is prompted to log in again. A RemoteException skips both.
        case R.id.itransport:
            try {
                if (EmNetManager.getInstance().getOnlineState() != IndividualState.OFFLINE.ordinal()) {
                    Intent mintent = new Intent();
                    mintent.setClass(this, EmTransportActivity1.class);
                    startActivity(mintent);
                    EmMainActivity.instance.overridePendingTransition(R.anim.more_enter_right, R.anim.more_exit_left);
                } else {
                    EmMainActivity.PromptToReLogin(this);
                }
            } catch (RemoteException e) {
            }
            break;
        case R.id.ienterapps: {
            Intent intentI = new Intent();
            intentI.setClass(EmMoreActivity.this, EmEnterAppsActivity.class);
            startActivity(intentI);
            EmMainActivity.instance.overridePendingTransition(R.anim.more_enter_right, R.anim.more_exit_left);
        }
            break;
        case R.id.isave: { // 收藏
            Intent intentSave = new Intent();
            intentSave.setClass(this, EmSaveActivity.class);
            startActivity(intentSave);
            EmMainActivity.instance.overridePendingTransition(R.anim.more_enter_right, R.anim.more_exit_left);
            break;
        }
        case R.id.idisturb: { // 免打扰号码设置
            Intent intentid = new Intent();
            intentid.setClass(this, EmNotifyActivity.class);
            startActivity(intentid);
            EmMainActivity.instance.overridePendingTransition(R.anim.more_enter_right, R.anim.more_exit_left);
            break;
        }
        case R.id.ifunction: {
            Intent intentif = new Intent();
            intentif.setClass(this, EmFunctionActivity.class);
            startActivity(intentif);
            EmMainActivity.instance.overridePendingTransition(R.anim.more_enter_right, R.anim.more_exit_left);
            break;
        }
        // Opens the feedback SDK's screen with its back button shown, using the same slide
        // animation as the other rows.
        case R.id.ifeedback: // 意见反馈
            UMFeedbackService.setGoBackButtonVisible();
            UMFeedbackService.openUmengFeedbackSDK(this);
            EmMainActivity.instance.overridePendingTransition(R.anim.more_enter_right, R.anim.more_exit_left);
            break;
        // Opens the in-app browser with a localized title and a fixed introduction URL passed as
        // bundle extras.
        case R.id.ifunctionintroduce: { // 功能介绍
            Bundle bundleif = new Bundle();
            bundleif.putString("title", EmApplication.mContext.getResources().getString(R.string.function_introduce));
            bundleif.putString("url", "http://www.company-site.example/intro/");

            Intent mIntentif = new Intent();
            mIntentif.putExtras(bundleif);
            mIntentif.setClass(EmMoreActivity.this, EmSelfBrowserActivity.class);
            startActivity(mIntentif);
            EmMainActivity.instance.overridePendingTransition(R.anim.more_enter_right, R.anim.more_exit_left);

            break;
        }
        case R.id.iabout: {
            Intent intentia = new Intent();
            intentia.setClass(this, EmAboutActivity.class);
            startActivity(intentia);
            EmMainActivity.instance.overridePendingTransition(R.anim.more_enter_right, R.anim.more_exit_left);
            break;
        }
        // The dialog is built only while the main activity exists, and the confirm handler checks
        // again because that activity may be gone by the time the user taps. Cancel only
        // dismisses.
        case R.id.btnlogoff: {
            // 退出提示
            if (EmMainActivity.instance != null) {
                AlertDialog alertDialog = new AlertDialog.Builder(this).setTitle(R.string.prompt).setMessage(R.string.is_logoff)
                        .setCancelable(true).setPositiveButton(R.string.affirm, new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {
                                if (EmMainActivity.instance != null) {

                                    EmMainActivity.instance.loginOut();
                                }
                            }
                        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {

                            }
                        }).create();
                alertDialog.setCanceledOnTouchOutside(true);
                alertDialog.show();
            }
        }
            break;
        default:
            break;
        }
    }

    /**
     * Handles the avatar pipeline: 25 (camera) and 26 (gallery) each start a crop with request 27,
     * and 27 uploads the cropped image. resultCode is never checked; a cancelled step returns null
     * data and the chain simply stops.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d("CCC", "requestCode=" + requestCode + ",resultCode=" + resultCode + "," + "");
        if (requestCode == 25) {
            try {
                // Each step checks the state first, so an offline user gets the re-login prompt
                // and no crop starts.
                if (EmNetManager.getInstance().getOnlineState() == IndividualState.OFFLINE.ordinal()) {
                    EmMainActivity.PromptToReLogin(this);
                    return;
                }
            } catch (RemoteException e) {
            }
            // A camera result comes in one of two shapes: a content URI in getData, or a thumbnail
            // bitmap under the "data" extra. Each shape is sent to the crop action with a 1:1
            // aspect ratio and a 64x64 output returned as a bitmap.
            if (data != null && data.getData() != null) {
                Intent intent = new Intent("com.android.camera.action.CROP");
                // 需要裁剪的图片Uri
                intent.setDataAndType(data.getData(), "image/*");
                // 设置宽高比例
                intent.putExtra("aspectX", 1);
                intent.putExtra("aspectY", 1);
                // 设置图片的宽高
                intent.putExtra("outputX", 64);
                intent.putExtra("outputY", 64);
                // 是否返回数据
                intent.putExtra("return-data", true);
                startActivityForResult(intent, 27);
            } else if (data != null && data.getParcelableExtra("data") != null) {
                Intent intent = new Intent("com.android.camera.action.CROP");
                intent.setType("image/*");
                intent.putExtra("data", (Parcelable) data.getParcelableExtra("data"));
                // 设置宽高比例
                intent.putExtra("aspectX", 1);
                intent.putExtra("aspectY", 1);
                // 设置图片的宽高
                intent.putExtra("outputX", 64);
                intent.putExtra("outputY", 64);
                // 是否返回数据
                intent.putExtra("return-data", true);
                startActivityForResult(intent, 27);
            }
        } else if (requestCode == 26) {// 选择图片的结果
            try {
                if (EmNetManager.getInstance().getOnlineState() == IndividualState.OFFLINE.ordinal()) {
                    EmMainActivity.PromptToReLogin(this);
                    return;
                }
            } catch (RemoteException e) {
            }
            if (data != null) {
                Intent intent = new Intent("com.android.camera.action.CROP");
                // 需要裁剪的图片Uri
                intent.setDataAndType(data.getData(), "image/*");
                // Unlike the camera branches, the gallery crop also sets "crop" to "true".
                intent.putExtra("crop", "true");
                // 设置宽高比例
                intent.putExtra("aspectX", 1);
                intent.putExtra("aspectY", 1);
                // 设置图片的宽高
                intent.putExtra("outputX", 64);
                intent.putExtra("outputY", 64);
                // 是否返回数据
                intent.putExtra("return-data", true);
                startActivityForResult(intent, 27);
            }
        } else if (requestCode == 27 && data != null) { // 裁剪返回的结果
            Bundle extras = data.getExtras();
            if (extras != null) {
                Log.d("result", String.format("%d", resultCode));
                Bitmap photo = extras.getParcelable("data");
                if (photo != null) {
                    ByteArrayOutputStream streamPhoto = new ByteArrayOutputStream();
                    // The bitmap is compressed to PNG; PNG is lossless, so the quality value of
                    // 100 does not change the output.
                    photo.compress(CompressFormat.PNG, 100, streamPhoto);
                    PersonInfo.EMVCARD vcard = null;
                    try {
                        // Without a user JID the method returns before anything is encoded or
                        // sent. A missing roster entry or vCard for the own JID also means no
                        // upload.
                        if (EmNetManager.getInstance() != null && EmNetManager.getInstance().getUserJid() != null) {
                            PersonInfo me = EmMainActivity.mapRoster.get(EmNetManager.getInstance().getUserJid());
                            vcard = me != null ? me.getVCard() : null;
                        } else {
                            return;
                        }
                    } catch (RemoteException e1) {
                    }
                    if (vcard != null) {
                        byte[] imagebytes = streamPhoto.toByteArray();
                        String oldAvatar = vcard.avatar;
                        // The local cached card is updated before the upload so the roster shows
                        // the new avatar; the old value is kept to roll back on failure.
                        vcard.avatar = StringUtils.encodeBase64(imagebytes);
                        // The roster's EMVCARD is copied field by field into the parcelable
                        // EmVCard used by the AIDL call; eight fields are copied.
                        EmVCard realcard = new EmVCard();
                        realcard.avatar = vcard.avatar;
                        realcard.cell = vcard.cell;
                        realcard.name = vcard.name;
                        realcard.email = vcard.email;
                        realcard.unit = vcard.unit;
                        realcard.desc = vcard.desc;
                        realcard.voice = vcard.voice;
                        realcard.title = vcard.title;
                        try {
                            EmNetManager.getInstance().setUserVCard(realcard);

                        } catch (RemoteException e) {
                            // Restores the cached avatar when the service call fails, so the
                            // roster does not keep an image the server never got, and skips the UI
                            // refresh.
                            vcard.avatar = oldAvatar;
                            return;
                        }
                        try {
                            streamPhoto.close();
                        } catch (Exception e) {
                        }
                        if (imagebytes != null) {
                            Log.d("requestCode == 27", "YES");
                            // REFRESHSIGN is sent with only a "photo" key, so the handler leaves
                            // the signature text untouched and only redraws the avatar.
                            Message message = new Message();
                            Bundle bundle = new Bundle();
                            bundle.putString("photo", StringUtils.encodeBase64(imagebytes));
                            message.what = REFRESHSIGN;
                            message.setData(bundle);
                            uiHandler.sendMessage(message);
                        }

                    }
                }
            }
        }
    }

    /**
     * Back starts the home screen instead of finishing, so this screen and its task stay alive in
     * the background, as if Home were pressed.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean res;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // 相当于在后台按了home
            Intent home = new Intent(Intent.ACTION_MAIN);
            home.addCategory(Intent.CATEGORY_HOME);
            startActivity(home);
            res = true;
        } else {
            res = super.onKeyDown(keyCode, event);
        }
        return res;
    }

    /**
     * Message codes for uiHandler. REFRESHSIGN carries optional "sign" and "photo" strings,
     * SHOWBALANCE carries "balance", SHOWSTATE reads the state from the service again, and
     * SHOWOFFLINESTATE forces the offline label without asking it.
     */
    public static final int REFRESHSIGN = 101;
    public static final int SHOWBALANCE = 102;
    public static final int SHOWSTATE = 103;
    public static final int SHOWOFFLINESTATE = 104;

    /**
     * Created during field initialization, so it is bound to the looper of the thread that builds
     * the activity. The AIDL callbacks post here so view updates happen on that thread and not on
     * a binder thread.
     */
    public Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
            // Each bundle key is handled on its own, and an absent key leaves its view unchanged.
            // The signature is drawn in opaque light grey (ARGB 0xffc3c3c3) and made scrollable
            // for long text.
            case REFRESHSIGN: {
                ImageView iv = null;
                Bundle bundle = msg.getData();
                String sign = bundle.getString("sign");
                if (sign != null) {
                    TextView mysign = (TextView) findViewById(R.id.mysign);
                    mysign.setTextColor(0xffc3c3c3);
                    mysign.setText(sign);

                    // 当文字大于包裹容器的时候能够滚动
                    mysign.setMovementMethod(ScrollingMovementMethod.getInstance());
                }
                if (bundle.getString("photo") != null) {
                    // The photo string is Base64-decoded back to image bytes, and the image is
                    // drawn only when decoding yields an array.
                    byte[] byPhoto = StringUtils.decodeBase64(bundle.getString("photo"));
                    if (byPhoto != null) {
                        Drawable drawPhoto = Drawable.createFromStream(new ByteArrayInputStream(byPhoto), "");
                        iv = (ImageView) findViewById(R.id.myphoto);
                        iv.setImageDrawable(drawPhoto);
                    }
                }
            }
                break;
            case SHOWBALANCE: {
                Bundle getbundle = msg.getData();
                String strbalance = getbundle.getString("balance");
                // The localized balance label is prefixed to the raw value, so "12.50" is shown
                // after that label text.
                strbalance = getResources().getString(R.string.balance) + strbalance;
                TextView tv = (TextView) findViewById(R.id.textbalance);
                tv.setText(strbalance);
            }
                break;
            case SHOWSTATE:
                TextView tvstate = ((TextView) findViewById(R.id.textstate));
                // The toast view is inflated every time, even when isMoreChangeState is false and
                // no toast is shown.
                View view = getLayoutInflater().inflate(R.layout.toast, null);
                TextView tv = (TextView) view.findViewById(R.id.textview);
                try {
                    // Uses the same state mapping as onResume, with a null check on the net
                    // manager, and also fills the toast text.
                    if (EmNetManager.getInstance() != null && EmNetManager.getInstance().getOnlineState() == IndividualState.ONLINE.ordinal()) {
                        IndividualSetting.getInstance().setState(IndividualState.ONLINE, EmNetManager.getInstance().getUserJid());
                        tvstate.setText(R.string.online);
                        tv.setText(R.string.toonline);
                    } else if (EmNetManager.getInstance() != null
                            && EmNetManager.getInstance().getOnlineState() == IndividualState.HIDE.ordinal()) {
                        IndividualSetting.getInstance().setState(IndividualState.HIDE, EmNetManager.getInstance().getUserJid());
                        tvstate.setText(getResources().getString(R.string.hide));
                        tv.setText(getResources().getString(R.string.tohide));
                    } else {
                        tvstate.setText(R.string.offline);
                        tv.setText(R.string.offline);
                    }
                } catch (RemoteException e) {
                }
                if (isMoreChangeState) {

                    if (EmMainActivity.instance != null) {
                        Toast toast = new Toast(EmMainActivity.instance);
                        // A duration of 0 is the value of Toast.LENGTH_SHORT.
                        toast.setDuration(0);
                        toast.setView(view);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    }
                    isMoreChangeState = false;
                }
                break;
            // Sets the label and toast to offline without asking the service; nothing in this
            // class sends this code.
            case SHOWOFFLINESTATE:
                TextView tvstate2 = ((TextView) findViewById(R.id.textstate));
                View view2 = getLayoutInflater().inflate(R.layout.toast, null);
                TextView tv2 = (TextView) view2.findViewById(R.id.textview);

                tvstate2.setText(R.string.offline);
                tv2.setText(R.string.offline);
                if (isMoreChangeState) {
                    if (EmMainActivity.instance != null) {
                        Toast toast = new Toast(EmMainActivity.instance);
                        toast.setDuration(Toast.LENGTH_SHORT);
                        toast.setView(view2);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    }
                    isMoreChangeState = false;
                }

                break;
            default:
                break;
            }
        }
    };

    /**
     * A balance callback from the service that runs on a binder thread. It forwards a non-null
     * balance to uiHandler, logs a null one, and then unregisters itself, so each registration
     * from onResume yields one result.
     */
    class Em95040ResultImpl extends Em95040Interface.Stub {

        public void Handle95040Param(Em95040AIDL packet) {
            if (packet.balance != null) {
                Bundle bundle = new Bundle();
                bundle.putString("balance", packet.balance);
                Message sendmsg = new Message();
                sendmsg.setData(bundle);
                sendmsg.what = SHOWBALANCE;
                uiHandler.sendMessage(sendmsg);
            } else {
                Log.d("PHOTO", "余额为null");
            }
            try {
                EmNetManager.getInstance().remove95040Balance(this);
            } catch (RemoteException e) {
            }
        }

    }

    /**
     * A vCard callback that merges the card into the roster entry for card.userid and creates an
     * EMVCARD there if the entry has none. It then unregisters itself for that user and posts the
     * signature and avatar to whichever screen the static instance holds.
     */
    class EmVCardResultImpl extends EmVCardInterface.Stub {

        public void HandleVCardInfo(EmVCard card, String msg) {
            String userid = card.userid;
            String jid = null;
            try {
                // The JID is read only for the log line below.
                jid = EmNetManager.getInstance().getUserJid();
            } catch (RemoteException e) {
            }
            String name = card.name;
            String email = card.email;
            String unit = card.unit;
            String desc = card.desc;

            String voice = card.voice;
            String cell = card.cell;
            String avatar = card.avatar;
            PersonInfo info = EmMainActivity.mapRoster.get(userid);
            // A user missing from the roster gets no cache update, but the screen refresh below
            // still runs.
            if (info != null) {
                PersonInfo.EMVCARD vcard = info.getVCard();
                if (vcard == null) {
                    vcard = new PersonInfo.EMVCARD();
                    info.setVCard(vcard);
                }
                Log.d("PHOTO", "" + "HandleVCardInfo" + " jid=" + jid);
                vcard.avatar = avatar;
                vcard.desc = desc;
                vcard.name = name;
                vcard.email = email;
                vcard.unit = unit;
                vcard.voice = voice;
                vcard.cell = cell;
            }

            // 取出IM.VCard之后再移除。
            try {
                EmNetManager.getInstance().removeVCardInterface(this, userid);
            } catch (RemoteException e) {
            }
            if (EmMoreActivity.instance != null) {
                Message message = new Message();
                Bundle bundle = new Bundle();
                bundle.putString("sign", desc);
                // desc is sent as the signature and avatar as the photo; a null value for either
                // leaves that view unchanged in the handler.
                bundle.putString("photo", avatar);
                message.setData(bundle);
                message.what = REFRESHSIGN;
                EmMoreActivity.instance.uiHandler.sendMessage(message);
            }
        }
    }

}
