/*
 * Runs a full-screen QR scanning screen for a Flutter host and sends one answer back through the
 * static pendingResult before finishing: a scanned string, a list of addresses, or a map. Camera
 * results from the ZXing view arrive in onScanSuccess and go through handleScannedText. From there
 * a scan either finishes at once, is reassembled from several frames in handleScanResult, or, when
 * primary addresses are supported, is checked by the host via checkAddress, onAddressValidated and
 * validatePrimaryAddress. Labels are fetched asynchronously over the method channel with English
 * fallbacks, so their text can change after the screen appears, and setChannel must run before the
 * activity starts. Rejected scans turn the scan box corners red, and a timer posts message 1 to
 * handler, which turns them white again.
 */
package com.jaldevio;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.jaldevio.widget.BlurringView;
import com.jaldevio.zxing.QRCodeView;
import com.jaldevio.zxing.ZXingView;
import com.gigamole.library.ShadowLayout;

import dialog.AddressDialog;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import io.flutter.plugin.common.MethodChannel;

import utils.DeviceUtils;
import utils.NotifyTip;

/**
 * Acts as the ZXing view's delegate, so decoded text and camera errors come back through
 * onScanSuccess and onOpenCameraError.
 */
public class ScannerActivity extends Activity implements QRCodeView.Delegate {

    /**
     * Static, so the host can hand over its channel and result before the activity exists;
     * localizeText and localizeThen reload channel and pendingResult from mainActivity whenever
     * channel is still null.
     */
    private static MainActivity mainActivity;
    private static MethodChannel channel;
    /**
     * Receives the screen's answer: finishWithAddress and finishWithAddresses call success on it
     * and then finish the activity.
     */
    private static MethodChannel.Result pendingResult;

    private boolean flashOn = false;
    /**
     * Set when the host accepts a primary address in validatePrimaryAddress; it makes both finish
     * methods wrap their payload in a map flagged isSendByPrimary. Close and back clear it in
     * multi mode before finishing.
     */
    private boolean sendByPrimary = false;
    private ZXingView scannerView;
    private LinearLayout multiLayout;
    private LinearLayout multiModeLayout;
    private FrameLayout multiLabelLayout;
    private FrameLayout addressLayout;
    private FrameLayout doneLayout;
    private LinearLayout scanTipLayout;
    private TextView tipClose;
    private TextView scanTitle;
    private TextView scanContent;
    private ImageView scanTipImage;

    private LinearLayout singleLayout;
    private LinearLayout multiButtonLayout;
    private TextView singleText;
    private TextView multiText;
    private TextView multiLabelText;
    private ImageView singleIcon;
    private ImageView multiIcon;
    private TextView animText;
    private Button closeButton;
    private TextView addressCountText;

    /**
     * Ratios of the screen size to a 1125 by 2436 reference, used to shrink dp sizes; a
     * 1080-px-wide screen gives scaleWidth 0.96, and a 1218-px-tall one gives scaleHeight 0.5.
     */
    private float scaleWidth;
    private float scaleHeight;
    private String currency;
    /**
     * multi enables the single/multi switch, isMulti starts in multi mode and locks the switch
     * there, and multiSelected holds the mode currently chosen.
     */
    private Boolean multi = false;
    private Boolean multiSelected = false;
    private Boolean isDarkTheme = false;
    private Boolean isEpk = false;
    private Boolean isSupportPrimaryAddr = false;
    private MediaPlayer scanSound;
    private NotifyTip notifier;
    /**
     * scanType values that bring up the wallet tip panel; scanType stays -1 when the intent
     * carries no scanType extra.
     */
    static int SCAN_TYPE_WALLET_CONNECT = 7;
    static int SCAN_TYPE_OFFLINE = 8;
    static int SCAN_TYPE_NFT_MINT = 9;
    private int scanType = -1;
    private boolean isMulti = false;
    /**
     * Guards so a tab slides the highlight only when it is on the other side; layoutSingleMode
     * clears both in the locked multi mode, so neither tab animates.
     */
    private boolean singleActive = true;
    private boolean multiActive = true;
    private Bundle extras;
    private AddressDialog addressDialog;
    /**
     * Debounce state: on the primary-address path the same text is ignored for 4000 ms after
     * lastScanTime, and on the rejection paths any text is.
     */
    private String lastAddress;
    /**
     * Serial number the host returns in validatePrimaryAddress; finishWithAddress adds it as sn
     * only when it is non-empty.
     */
    private String serialNumber;
    private Boolean addWallet = false;
    private long lastScanTime;
    private boolean offline = false;

    /**
     * Addresses collected in multi mode, taken from the intent extras and appended to in
     * onAddressValidated; the duplicate checks, the count label and Done all read this list
     * directly.
     */
    private List<String> scannedList;
    /**
     * One slot per frame of a multi-frame code, created on the first frame by handleScanResult; an
     * empty string marks a frame not yet seen.
     */
    private List<String> multiAddresses;

    /**
     * Used only by handleScanResult, which cancels and replaces it on each frame because a
     * cancelled Timer accepts no new tasks.
     */
    private Timer timer = new Timer();
    /**
     * Width of multiLayout in pixels, 0 until layoutSingleMode runs after layout; the highlight
     * width and slide offsets are derived from it.
     */
    int multiLayoutWidth = 0;

    /**
     * Created with the activity on the main thread, so timer tasks running on background threads
     * post here before touching views; message 1 restores the white corners after a red or green
     * flash.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {
                scannerView.getScanBoxView().setCornerColor(ScannerActivity.this.getResources().getColor(R.color.white));
            }
        }
    };

    /**
     * The host calls this before launching the screen; localizeText reads channel or these
     * mainActivity fields, so it must run before onCreate localizes the first label.
     */
    public static void setChannel(MainActivity mainActivity, MethodChannel ch, MethodChannel.Result pending) {
        ScannerActivity.mainActivity = mainActivity;
        channel = ch;
        pendingResult = pending;
    }

    /**
     * One listener for close, tip cancel, both mode tabs and Done; onButtonClick switches on the
     * view id.
     */
    View.OnClickListener clickListener = this::onButtonClick;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Slide-up entry; both finish methods use slide_down on exit.
        overridePendingTransition(R.anim.slide_up, R.anim.no_change);

        setContentView(R.layout.scanner_layout);

        // The offline state selects the offline scanner view and artwork, and hides the album when
        // adding a wallet; handleScanResult reads it again at scan time.
        offline = DeviceUtils.isOffline(this);

        notifier = new NotifyTip();

        scaleHeight = DeviceUtils.getScreenHeight(this) / 2436.0f;
        scaleWidth = DeviceUtils.getScreenWidth(this) / 1125.0f;

        scannerView = findViewById(R.id.scanner_view);
        multiLayout = findViewById(R.id.layout_multi);
        multiModeLayout = findViewById(R.id.layout_multi_mode);
        multiLabelLayout = findViewById(R.id.multi_label);

        singleLayout = findViewById(R.id.lay_single);
        multiButtonLayout = findViewById(R.id.lay_multi);
        singleText = findViewById(R.id.tv_single);
        multiText = findViewById(R.id.tv_multi);
        multiLabelText = findViewById(R.id.tv_multi_label);
        singleIcon = findViewById(R.id.iv_single);
        multiIcon = findViewById(R.id.iv_multi);
        animText = findViewById(R.id.tv_anim);
        closeButton = findViewById(R.id.close_button);
        addressLayout = findViewById(R.id.layout_address);
        doneLayout = findViewById(R.id.layout_done);

        // Scan box width and corner length follow screen width; at scaleWidth 0.96 the box is 240
        // dp wide with 48 dp corners.
        scannerView.getScanBoxView().setRectWidth(DeviceUtils.dp2px(this, 250 * scaleWidth));
        scannerView.getScanBoxView().setCornerLength(DeviceUtils.dp2px(this, 50 * scaleWidth));

        // Without extras every option keeps its default: single mode, light theme, no tip panel,
        // online camera view and scanType -1.
        extras = getIntent().getExtras();
        if (extras != null) {
            addWallet = extras.getBoolean("addWallet");
            multi = extras.getBoolean("multi");
            isDarkTheme = extras.getBoolean("isDarkTheme");
            isMulti = extras.getBoolean("isMulti");
            isEpk = extras.getBoolean("isEpk");
            currency = extras.getString("currency");
            isSupportPrimaryAddr = extras.getBoolean("isSupportPrimaryAddr");
            scannedList = extras.getStringArrayList("scannedList");
            // Checked with get first because getInt returns 0 for a missing key, so scanType would
            // not stay -1.
            if (extras.get("scanType") != null) {
                scanType = extras.getInt("scanType");
            }

            // The swap must happen before setDelegate below, which binds to whichever view
            // scannerView then holds; the dark theme is forced here for offline use.
            if (offline) {
                isDarkTheme = true;
                ZXingView offlineScannerView = findViewById(R.id.scanner_view_offline);
                scannerView.setVisibility(View.GONE);
                offlineScannerView.setVisibility(View.VISIBLE);
                scannerView = offlineScannerView;
            }
        }

        scannerView.setDelegate(this);

        setupFlashAndAlbum();

        // Multi-capable screens blur the label and switch backgrounds and, on screens shorter than
        // the reference, shrink the close button.
        if (multi) {
            BlurringView blurringViewMultiLabel = findViewById(R.id.blurring_view_multi_label);
            blurringViewMultiLabel.setBlurredView(findViewById(R.id.blurred_view_multi_label));
            blurringViewMultiLabel.initBlur(this, 8);

            BlurringView blurringViewMulti = findViewById(R.id.blurring_view_multi);
            blurringViewMulti.setBlurredView(findViewById(R.id.blurred_view));
            blurringViewMulti.initBlur(this, 8);

            // With scaleHeight 0.5 the close button becomes 25 dp square with a 12.5 dp end
            // margin.
            if (scaleHeight < 1.0f) {
                ViewGroup.LayoutParams params = closeButton.getLayoutParams();
                params.height = DeviceUtils.dp2px(this, 50 * scaleHeight);
                params.width = DeviceUtils.dp2px(this, 50 * scaleHeight);
                ViewGroup.MarginLayoutParams marginParams;
                if (params instanceof ViewGroup.MarginLayoutParams) {
                    marginParams = (ViewGroup.MarginLayoutParams) params;
                } else {
                    marginParams = new ViewGroup.MarginLayoutParams(params);
                }
                marginParams.setMarginEnd(DeviceUtils.dp2px(this, 25 * scaleHeight));
                closeButton.setLayoutParams(marginParams);
            }

            localizeText(multiLabelText, "route_scan_multiple_label", "Multiple\nAddresses", false);
            localizeText(singleText, "route_scan_single_address_label", "Single\nAddress", false);
            localizeText(multiText, "route_scan_multiple_addresses_label", "Multiple\nAddresses", false);

            // Posted so it runs after layout, when multiLayout.getWidth() no longer returns 0.
            multiLayout.post(this::showMultiLayout);
            multiSelected = isMulti;
            if (multiSelected) {
                multiLabelLayout.setVisibility(View.VISIBLE);
            } else {
                multiLabelLayout.setVisibility(View.INVISIBLE);
            }

            // Also posted, because the text's height is known only after layout.
            multiLabelText.post(this::adjustMultiLabelHeight);

            singleLayout.setOnClickListener(clickListener);
            multiButtonLayout.setOnClickListener(clickListener);
        }

        closeButton.setOnClickListener(clickListener);

        // Only one tip panel is set up: adding a wallet takes precedence over isEpk, which takes
        // precedence over the three scan types.
        if (addWallet) {
            setupEpkTip(false);
        } else if (isEpk) {
            setupEpkTip(true);
        } else if (scanType == SCAN_TYPE_WALLET_CONNECT || scanType == SCAN_TYPE_OFFLINE || scanType == SCAN_TYPE_NFT_MINT) {
            setupWalletTip();
        }

        // If creation fails scanSound stays null, and playScanFeedback then skips both sound and
        // vibration.
        try {
            scanSound = MediaPlayer.create(this, R.raw.scan);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces the close button with the bottom tip panel for wallet-connect, offline and NFT-mint
     * scans. Only wallet-connect shows the shadow image in place of the plain tip image, and only
     * NFT mint shows the content line.
     */
    private void setupWalletTip() {
        scanTipLayout = findViewById(R.id.layout_scan_tip);
        tipClose = findViewById(R.id.tip_close);
        scanTitle = findViewById(R.id.tv_scan_title);
        scanTipImage = findViewById(R.id.iv_scan_tip);
        ShadowLayout shadow = findViewById(R.id.scan_shadow);
        ImageView shadowImage = findViewById(R.id.iv_scan_shadow);
        scanContent = findViewById(R.id.tv_scan_content);

        closeButton.setVisibility(View.GONE);

        scanTipLayout.setVisibility(View.VISIBLE);
        tipClose.setOnClickListener(clickListener);

        if (scanType == SCAN_TYPE_WALLET_CONNECT) {
            shadow.setVisibility(View.VISIBLE);
            scanTipImage.setVisibility(View.GONE);
        }

        if (scanType == SCAN_TYPE_WALLET_CONNECT) {
            localizeText(scanTitle, "route_wallet_connect_scan", "Please scan the QR code to connect your Nimbus wallet", false);
            localizeText(tipClose, "common_cancel", "Cancel", false);
            shadowImage.setImageResource(R.mipmap.image_walletconnect);
        }

        if (scanType == SCAN_TYPE_OFFLINE) {
            localizeText(scanTitle, "route_offline_scan_offline", "Please scan the QR code to connect your Nimbus wallet", false);
            localizeText(tipClose, "common_cancel", "Cancel", false);
        }

        if (scanType == SCAN_TYPE_NFT_MINT) {
            scanContent.setVisibility(View.VISIBLE);
            localizeText(scanTitle, "route_nft_mint_scan_wallet_title", "Please scan the QR code to connect your Nimbus wallet", false);
            localizeText(scanContent, "route_nft_mint_scan_wallet_content", "You can also scan to check the balance of any supported cryptocurrency wallet.", false);
            localizeText(tipClose, "common_cancel", "Cancel", false);
        }

        // In the dark theme an offline device gets its own background; the offline-scan tip image
        // is the same in both themes.
        if (isDarkTheme) {
            scanTipLayout.setBackground(offline ? getResources().getDrawable(R.drawable.bg_scan_bottom_offline) : getResources().getDrawable(R.drawable.bg_scan_bottom_dark));
            scanTitle.setTextColor(getResources().getColor(R.color.white));
            scanContent.setTextColor(getResources().getColor(R.color.text_color_gray_light));
            tipClose.setTextColor(getResources().getColor(R.color.white));
            if (scanType == SCAN_TYPE_OFFLINE) {
                scanTipImage.setImageResource(R.mipmap.image_scan_online_device);
            }
            if (scanType == SCAN_TYPE_NFT_MINT) {
                scanTipImage.setImageResource(R.mipmap.image_scan_address_dark);
            }
        } else {
            scanTipLayout.setBackground(getResources().getDrawable(R.drawable.bg_scan_bottom_light));
            scanTitle.setTextColor(getResources().getColor(R.color.text_color_gray_dark));
            scanContent.setTextColor(getResources().getColor(R.color.text_color_gray_common));
            tipClose.setTextColor(getResources().getColor(R.color.text_color_gray_common));
            if (scanType == SCAN_TYPE_OFFLINE) {
                scanTipImage.setImageResource(R.mipmap.image_scan_online_device);
            }
            if (scanType == SCAN_TYPE_NFT_MINT) {
                scanTipImage.setImageResource(R.mipmap.image_scan_address_light);
            }
        }
    }

    /**
     * Same bottom panel as setupWalletTip, for adding a wallet (isEpk false) or an EPK scan
     * (true); the parameter hides the field of the same name. In the EPK case a non-null sn extra
     * adds the serial and a divider.
     */
    private void setupEpkTip(boolean isEpk) {
        scanTipLayout = findViewById(R.id.layout_scan_tip);
        tipClose = findViewById(R.id.tip_close);
        scanTitle = findViewById(R.id.tv_scan_title);
        scanContent = findViewById(R.id.tv_scan_content);
        scanTipImage = findViewById(R.id.iv_scan_tip);
        TextView tvSN = findViewById(R.id.tv_sn);
        View viewDivider = findViewById(R.id.view_divider);

        closeButton.setVisibility(View.GONE);

        scanTipLayout.setVisibility(View.VISIBLE);
        tipClose.setOnClickListener(clickListener);

        if (isEpk) {
            if (extras != null && extras.getString("sn") != null) {
                String sn = extras.getString("sn");
                tvSN.setVisibility(View.VISIBLE);
                viewDivider.setVisibility(View.VISIBLE);
                tvSN.setText(sn);
            }
            localizeText(scanTitle, "route_scan_epk_notice_title", "Please scan the QR code on the Nimbus wallet.", false);
            localizeText(scanContent, "route_scan_epk_notice_content", "You can also scan to check the balance of any supported cryptocurrency wallet.", false);
        } else {
            // Adding a wallet while offline uses its own title and content keys.
            if (offline) {
                localizeText(scanTitle, "route_offline_scan_title", "Please scan the QR code on the Nimbus wallet.", false);
                localizeText(scanContent, "route_offline_scan_content", "You can also scan to check the balance of any supported cryptocurrency wallet.", false);
            } else {
                localizeText(scanTitle, "route_scan_add_notice_title", "Please scan the QR code on the Nimbus wallet.", false);
                localizeText(scanContent, "route_scan_add_notice_content", "You can also scan to check the balance of any supported cryptocurrency wallet.", false);
            }
        }

        localizeText(tipClose, "common_cancel", "Cancel", false);

        if (isDarkTheme) {
            scanTipLayout.setBackground(offline ? getResources().getDrawable(R.drawable.bg_scan_bottom_offline) : getResources().getDrawable(R.drawable.bg_scan_bottom_dark));
            scanTitle.setTextColor(getResources().getColor(R.color.white));
            scanContent.setTextColor(getResources().getColor(R.color.text_color_gray_light));
            tipClose.setTextColor(getResources().getColor(R.color.white));
            if (isEpk) {
                scanTipImage.setImageResource(offline ? R.mipmap.image_scan_epk_offline : R.mipmap.image_scan_epk_dark);
                tvSN.setTextColor(getResources().getColor(R.color.white));
                viewDivider.setBackgroundColor(getResources().getColor(R.color.divider_color_dark));
            } else {
                scanTipImage.setImageResource(offline ? R.mipmap.image_scan_offline_device : R.mipmap.image_scan_address_dark);
            }
        } else {
            scanTipLayout.setBackground(getResources().getDrawable(R.drawable.bg_scan_bottom_light));
            scanTitle.setTextColor(getResources().getColor(R.color.text_color_gray_dark));
            scanContent.setTextColor(getResources().getColor(R.color.text_color_gray_common));
            tipClose.setTextColor(getResources().getColor(R.color.text_color_gray_common));
            if (isEpk) {
                scanTipImage.setImageResource(R.mipmap.image_scan_epk_light);
                tvSN.setTextColor(getResources().getColor(R.color.text_color_gray_dark));
            } else {
                scanTipImage.setImageResource(R.mipmap.image_scan_address_light);
            }
        }
    }

    private void adjustMultiLabelHeight() {
        // Set the height of the multi label layout to the height of the multi label text view
        ViewGroup.LayoutParams params = multiLabelLayout.getLayoutParams();
        params.height = multiLabelText.getHeight();
        multiLabelLayout.setLayoutParams(params);
    }

    /**
     * Highlights the chosen tab: it gets gray-dark text and its selected icon, the other tab white
     * text; the multi label is visible only in multi mode.
     */
    private void updateModeButtons() {
        if (multiSelected) {
            multiLabelLayout.setVisibility(View.VISIBLE);
            multiText.setTextColor(getResources().getColor(R.color.text_color_gray_dark));
            singleText.setTextColor(getResources().getColor(R.color.white));
            singleIcon.setImageDrawable(getResources().getDrawable(R.mipmap.icon_scan_single));
            multiIcon.setImageDrawable(getResources().getDrawable(R.mipmap.icon_scan_multiple_selected));
        } else {
            multiLabelLayout.setVisibility(View.INVISIBLE);
            singleText.setTextColor(getResources().getColor(R.color.text_color_gray_dark));
            multiText.setTextColor(getResources().getColor(R.color.white));
            singleIcon.setImageDrawable(getResources().getDrawable(R.mipmap.icon_scan_single_selected));
            multiIcon.setImageDrawable(getResources().getDrawable(R.mipmap.icon_scan_multiple));
        }
    }

    /**
     * Wires the album and flash buttons. The album is hidden when adding a wallet offline and for
     * offline scans, so no picked image reaches handleScannedText in those cases.
     */
    private void setupFlashAndAlbum() {
        LinearLayout albumLayout = findViewById(R.id.layout_album);
        TextView tvAlbum = findViewById(R.id.album_label);

        LinearLayout flashLayout = findViewById(R.id.layout_flash);
        ImageView flashButton = findViewById(R.id.btn_flash);
        TextView tvFlash = findViewById(R.id.flash_label);

        if ((addWallet && offline) || scanType == SCAN_TYPE_OFFLINE) {
            albumLayout.setVisibility(View.GONE);
        }

        localizeText(tvAlbum, "route_scan_photo_title", "Photo", false);
        localizeText(tvFlash, "route_scan_flash_off", "Flash Off", false);
        albumLayout.setOnClickListener(this::openAlbum);
        flashLayout.setOnClickListener(v -> toggleFlash(flashButton, tvFlash, v));
    }

    /**
     * Runs through post from onCreate, once multiLayout has a width.
     */
    private void showMultiLayout() {
        multiLayout.setVisibility(View.VISIBLE);
        layoutSingleMode();
        updateModeButtons();
    }

    /**
     * Handles the chooser opened by pickImage: the picked image is decoded, its pixels are fed to
     * a ZXing QR reader, and the text takes the same handleScannedText path as a camera scan.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            // 2 is the request code that pickImage passes.
            if (requestCode == 2) {
                if (data != null) {
                    try {
                        Uri uri = data.getData();
                        InputStream inputStream = getContentResolver().openInputStream(uri);
                        Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                        inputStream.close();
                        int width = bitmap.getWidth(), height = bitmap.getHeight();
                        // One ARGB int per pixel; a 4000 by 3000 photo needs 12 million ints.
                        int[] pixels = new int[width * height];
                        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
                        RGBLuminanceSource source = new RGBLuminanceSource(width, height, pixels);
                        BinaryBitmap binaryBitmap = new BinaryBitmap(new HybridBinarizer(source));
                        String scannedText = new QRCodeReader().decode(binaryBitmap).getText();
                        handleScannedText(scannedText);
                    } catch (Exception e) {
                        Toast.makeText(this, "File does not contain a valid QR Code.", Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The camera starts on every onStart and stops in onStop; startSpot is called from a new
        // thread.
        scannerView.startCamera();
        new Thread() {
            @Override
            public void run() {
                scannerView.startSpot();
            }
        }.start();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        // Pairs with startCamera in onStart, so the camera is off whenever the screen is not
        // visible.
        scannerView.stopCamera();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Releases the player only if creation in onCreate succeeded.
        scannerView.onDestroy();
        if (scanSound != null) {
            scanSound.release();
        }
        super.onDestroy();
    }

    /**
     * Asks the host for the translation of key and applies it when the reply arrives; a null
     * reply, an error or a missing handler all use fallback. With asNotifyTip the text is shown as
     * a tip over the scanner and view is not touched, so view may be null.
     */
    private void localizeText(View view, String key, String fallback, boolean asNotifyTip) {
        if (channel == null) {
            channel = mainActivity.methodChannel;
            pendingResult = mainActivity.pendingResult;
        }
        channel.invokeMethod("getLocalization", key, new MethodChannel.Result() {
            @Override
            public void success(Object o) {
                Object text = o != null ? o : fallback;
                if (!asNotifyTip && view != null) {
                    setViewText(view, text.toString());
                }
                if (asNotifyTip) { //set notifyTip
                    notifier.show(ScannerActivity.this, scannerView, text.toString());
                }
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                if (!asNotifyTip && view != null) {
                    setViewText(view, fallback);
                }
                if (asNotifyTip) { //set notifyTip
                    notifier.show(ScannerActivity.this, scannerView, fallback);
                }
            }

            @Override
            public void notImplemented() {
                if (!asNotifyTip && view != null) {
                    setViewText(view, fallback);
                }
                if (asNotifyTip) { //set notifyTip
                    notifier.show(ScannerActivity.this, scannerView, fallback);
                }
            }
        });
    }

    interface StringCallback {
        void accept(String value);
    }

    /**
     * Unlike localizeText there is no fallback: callback runs only on a non-null success reply,
     * and otherwise the current text stays.
     */
    private void localizeThen(String key, StringCallback callback) {
        if (channel == null) {
            channel = mainActivity.methodChannel;
            pendingResult = mainActivity.pendingResult;
        }
        channel.invokeMethod("getLocalization", key, new MethodChannel.Result() {
            @Override
            public void success(Object o) {
                if (o != null) {
                    callback.accept(o.toString());
                }
            }
            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                // keep original text
            }
            @Override
            public void notImplemented() {
                // keep original text
            }
        });
    }

    /**
     * Views that are not TextViews are left unchanged.
     */
    private void setViewText(View view, String text) {
        if (view instanceof TextView) {
            ((TextView) view).setText(text);
        }
        if (view instanceof Button) {
            ((Button) view).setText(text);
        }
    }

    /* Tab click listener */
    private void onButtonClick(View view) {
        // Close and tip cancel finish the screen, with null in multi mode and an empty string in
        // single mode. The tabs switch mode and slide the highlight, and Done returns the
        // collected list in multi mode.
        switch (view.getId()) {
            case R.id.close_button:
            case R.id.tip_close:
                if (multiSelected) {
                    sendByPrimary = false;
                    finishWithAddresses(null);
                } else {
                    finishWithAddress("");
                }
                break;
            case R.id.lay_single: {
                // In the locked multi mode the single tab does nothing.
                if (!isMulti) {
                    multiSelected = false;
                    updateModeButtons();
                    if (singleActive) {
                        // Example: with multiLayout 600 px and 3 dp = 9 px, the multi slide goes
                        // from 9 to 300 and moves the highlight 291 px right; this slide goes from
                        // 0 to -291 and moves it back by the same 291 px.
                        slideAnimation(0, -multiLayoutWidth / 2 + DeviceUtils.dp2px(this, 3));
                        singleActive = false;
                        multiActive = true;
                    }
                }
                break;
            }
            case R.id.lay_multi: {
                multiSelected = true;
                updateModeButtons();
                if (multiActive) {
                    slideAnimation(DeviceUtils.dp2px(this, 3), multiLayoutWidth / 2);
                    singleActive = true;
                    multiActive = false;
                }
                break;
            }
            // Done exists only after showAddressDone.
            case R.id.tv_done: {
                if (multiSelected) {
                    finishWithAddresses(scannedList);
                }
                break;
            }
        }
    }

    private void handleScanText(String text) {
        // Camera results enter here from onScanSuccess; album results call handleScannedText
        // directly.
        handleScannedText(text);
    }

    /**
     * Routes decoded text. With primary-address support the host validates it. Otherwise an EPK
     * scan needs a 6P prefix and a wallet-connect scan needs wc:, while other text either goes to
     * frame reassembly or finishes at once with sound and vibration.
     */
    private void handleScannedText(String text) {
        if (isSupportPrimaryAddr) {
            // Scanning restarts before any check, so the camera keeps looking while validation
            // runs.
            scannerView.startSpot();
            // The same text within 4 s is dropped: scans of one code at 1000 and 3500 ms keep only
            // the first, but a different code is accepted at once.
            if (lastAddress != null && lastAddress.equals(text) && System.currentTimeMillis() - lastScanTime < 4 * 1000) {
                return;
            }

            lastAddress = text;
            lastScanTime = System.currentTimeMillis();
            // While the address dialog is open nothing new is validated, though lastAddress and
            // lastScanTime still update.
            if (addressDialog != null && addressDialog.isShowing()) {
                return;
            }
            checkAddress(extras.getString("currency"), text);
        } else {
            // An EPK scan accepts only text starting with 6P; anything else flashes red, shows a
            // tip, and is then ignored for 4 s.
            if (isEpk && !text.startsWith("6P")) {
                scannerView.startSpot();
                if (System.currentTimeMillis() - lastScanTime < 4 * 1000) {
                    return;
                }

                lastScanTime = System.currentTimeMillis();
                scannerView.getScanBoxView().setCornerColor(getResources().getColor(R.color.red));
                localizeText(null, "route_send_epk_error", "Please verify that you scanned a valid address.", true);
                // After 1 s, handler message 1 turns the corners white again.
                new Timer().schedule(new TimerTask() {
                    @Override
                    public void run() {
                        Message message = new Message();
                        message.what = 1;
                        handler.sendMessage(message);
                    }
                }, 1000);
            } else if (scanType == SCAN_TYPE_WALLET_CONNECT) {
                // The prefix is compared in lowercase, so WC: also passes.
                if (text.toLowerCase().startsWith("wc:")) {
                    finishWithAddress(text);
                    playScanFeedback();
                } else {
                    scannerView.startSpot();
                    if (System.currentTimeMillis() - lastScanTime < 4 * 1000) {
                        return;
                    }

                    lastScanTime = System.currentTimeMillis();
                    scannerView.getScanBoxView().setCornerColor(getResources().getColor(R.color.red));
                    localizeText(null, "route_wallet_connect_scan_tip", "Please verify that you scanned a valid address.", true);
                    new Timer().schedule(new TimerTask() {
                        @Override
                        public void run() {
                            Message message = new Message();
                            message.what = 1;
                            handler.sendMessage(message);
                        }
                    }, 1000);
                }
            } else {
                // Text with this prefix can be one frame of several, so it goes to
                // handleScanResult instead of finishing here.
                if (text.startsWith("AirGap:")) {
                    handleScanResult(text);
                    return;
                }
                finishWithAddress(text);
                playScanFeedback();
            }
        }
    }

    /**
     * Sends a single value back: the plain text, or with sendByPrimary a map of address,
     * isSendByPrimary and, when known, sn. The activity then finishes with the slide-down exit.
     */
    @SuppressLint("WrongConstant")
    private void finishWithAddress(String text) {
        Object result;
        if (sendByPrimary) {
            Map<String, Object> response = new HashMap<>();
            response.put("address", text);
            response.put("isSendByPrimary", true);
            if (serialNumber != null && !serialNumber.isEmpty()) {
                response.put("sn", serialNumber);
            }
            result = response;
        } else {
            result = text;
        }
        pendingResult.success(result);
        finish();
        overridePendingTransition(R.anim.no_change, R.anim.slide_down);
    }

    private void openAlbum(View v) {
        pickImage();
    }

    /**
     * Reassembles a code split over frames of the form protocol:index/total:data:info. For
     * example, the three frames P:0/3:D:ab, P:1/3:D:cd and P:2/3:D:ef fill slots 0 to 2 and finish
     * with P:D:abcdef. Text that does not fit this form finishes at once as it was scanned.
     */
    private void handleScanResult(String scanResult) {
        // Read again at scan time, so a network change while the screen is open is noticed.
        offline = DeviceUtils.isOffline(this);
        // Adding a wallet from these frames is refused while online, with a red flash and a tip,
        // then ignored for 4 s.
        if (addWallet && !offline) {
            scannerView.startSpot();
            if (System.currentTimeMillis() - lastScanTime < 4 * 1000) {
                return;
            }

            lastScanTime = System.currentTimeMillis();
            scannerView.getScanBoxView().setCornerColor(getResources().getColor(R.color.red));
            localizeText(null, "route_offline_turn_off_network", "", true);
            new Timer().schedule(new TimerTask() {
                @Override
                public void run() {
                    Message message = new Message();
                    message.what = 1;
                    handler.sendMessage(message);
                }
            }, 1000);
        } else {
            // Only the first four fields are used, so anything after a fourth colon is not part of
            // info.
            String[] split = scanResult.split(":");
            if (split.length < 4) {
                finishWithAddress(scanResult);
                playScanFeedback();
                return;
            }

            int currentTotal = 0;
            String protocol = split[0];
            String[] parts = split[1].split("/");
            String data = split[2];
            String info = split[3];

            if (parts.length != 2) {
                finishWithAddress(scanResult);
                playScanFeedback();
                return;
            }

            int frameCurrentNo;
            int frameTotal;
            try {
                frameCurrentNo = Integer.parseInt(parts[0]);
                frameTotal = Integer.parseInt(parts[1]);
            } catch (NumberFormatException e) {
                finishWithAddress(scanResult);
                playScanFeedback();
                return;
            }

            // A current index of -1 or a total of 0 is passed through without assembly.
            if (frameCurrentNo == -1 || frameTotal == 0) {
                finishWithAddress(scanResult);
                playScanFeedback();
                return;
            }

            // An out-of-range index such as 3/3 is passed through as well; valid indexes run from
            // 0 to total minus 1.
            if (frameTotal < 0 || frameCurrentNo < 0 || frameCurrentNo >= frameTotal) {
                finishWithAddress(scanResult);
                playScanFeedback();
                return;
            }

            // A frame whose total differs from the buffer being filled is ignored, and scanning
            // continues.
            if (multiAddresses != null && multiAddresses.size() != frameTotal) {
                scannerView.startSpot();
                return;
            }

            if (multiAddresses == null) {
                multiAddresses = new ArrayList<>(Collections.nCopies(frameTotal, ""));
            }

            // Rescanning a frame overwrites its slot without raising the count; a frame with empty
            // info still counts as missing.
            multiAddresses.set(frameCurrentNo, info);

            for (String address : multiAddresses) {
                if (!address.isEmpty()) {
                    currentTotal++;
                }
            }

            // A single-frame code (total 1) finishes without showing the progress bar.
            if (frameTotal > 1) {
                updateProgress(currentTotal, frameTotal);
            }

            scannerView.getScanBoxView().setCornerColor(getResources().getColor(R.color.scan_succ_border_green_color));
            // Cancelling the previous timer means only the latest frame's 500 ms reset runs.
            timer.cancel();
            timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    Message message = new Message();
                    message.what = 1;
                    handler.sendMessage(message);
                }
            }, 500);
            if (scanSound != null) {
                scanSound.start();
            }

            // Slots are joined in index order with no separator, behind the protocol and data
            // fields of the frame just read.
            if (currentTotal == frameTotal) {
                String airGapResult = protocol + ":" + data + ":" + TextUtils.join("", multiAddresses);
                finishWithAddress(airGapResult);
            }

            scannerView.startSpot();
        }
    }

    /**
     * Shows total of max frames collected, for example 2/3; the bar style follows the offline
     * wallet-add case or the theme.
     */
    private void updateProgress(int total, int max) {
        LinearLayout layoutProgressBar = findViewById(R.id.layout_progress_bar);
        layoutProgressBar.setVisibility(View.VISIBLE);

        ProgressBar progressBar = findViewById(R.id.progress_bar);
        TextView tvProgress = findViewById(R.id.tv_progress);

        progressBar.setMax(max);
        progressBar.setProgress(total);

        tvProgress.setText(progressBar.getProgress() + "/" + progressBar.getMax());

        if (addWallet && offline) {
            progressBar.setProgressDrawable(getResources().getDrawable(R.drawable.bg_progressbar_offline));
            tvProgress.setTextColor(getResources().getColor(R.color.white));
        } else {
            progressBar.setProgressDrawable(getResources().getDrawable(R.drawable.bg_progressbar));
            int resID = isDarkTheme ? R.color.white : R.color.text_color_gray_dark;
            tvProgress.setTextColor(getResources().getColor(resID));
        }
    }

    /**
     * Offers a gallery pick next to a generic content picker; the result returns to
     * onActivityResult with request code 2.
     */
    private void pickImage() {
        Intent getIntent = new Intent(Intent.ACTION_GET_CONTENT);
        getIntent.setType("image/*");

        Intent pickIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        pickIntent.setType("image/*");

        Intent chooserIntent = Intent.createChooser(getIntent, "Select Image");
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{pickIntent});
        startActivityForResult(chooserIntent, 2);
    }

    /**
     * Back finishes like close, except that multi mode returns an empty list instead of null.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (multiSelected) {
                sendByPrimary = false;
                finishWithAddresses(new ArrayList<>());
            } else {
                finishWithAddress("");
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Flips the flash state, then swaps the icon and the localized label to match.
     */
    private void toggleFlash(ImageView imageView, TextView tv, View view) {
        flashOn = !flashOn;
        if (flashOn) {
            scannerView.openFlashlight();
            imageView.setImageResource(R.mipmap.icon_scan_flash_on);
            localizeText(tv, "route_scan_flash_on", "Flash On", false);
        } else {
            scannerView.closeFlashlight();
            imageView.setImageResource(R.mipmap.icon_scan_flash_off);
            localizeText(tv, "route_scan_flash_off", "Flash Off", false);
        }
    }

    /**
     * Delegate callbacks may arrive off the main thread, so handling moves to the UI thread before
     * any view is touched.
     */
    @Override
    public void onScanSuccess(String result) {
        runOnUiThread(() -> handleScanText(result));
    }

    /**
     * Ambient brightness changes are ignored.
     */
    @Override
    public void onAmbientBrightnessChanged(boolean isDark) {
    }

    /**
     * A camera error is only logged; the screen stays open.
     */
    @Override
    public void onOpenCameraError() {
        Log.e("scan qrcode: ", "scan QRCode open camera error!");
    }

    /**
     * Plays the scan sound and a 50 ms vibration, using VibrationEffect on API 26 and up; does
     * nothing at all if the sound failed to load.
     */
    private void playScanFeedback() {
        if (scanSound == null) return;
        scanSound.start();
        Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator.vibrate(VibrationEffect.createOneShot(50, VibrationEffect.DEFAULT_AMPLITUDE));
        } else {
            vibrator.vibrate(50);
        }
    }

    //layout the single mode and get its width
    private void layoutSingleMode() {
        // Each half of multiLayout's width, less 3dp, becomes the highlight width. In the
        // multi-only mode the highlight starts on the right and both slides are disabled.
        multiLayoutWidth = multiLayout.getWidth();
        // With multiLayout 600 px and 3 dp = 9 px, the highlight is 291 px wide and starts at x 9,
        // or at x 291 in the locked multi mode.
        int textWidth = multiLayoutWidth / 2 - DeviceUtils.dp2px(this, 3);
        ViewGroup.LayoutParams params = animText.getLayoutParams();
        params.width = textWidth;
        animText.setLayoutParams(params);
        if (isMulti) {
            animText.setX(textWidth);
            singleActive = false;
            multiActive = false;
        } else {
            animText.setX(DeviceUtils.dp2px(this, 3));
        }
    }

    /**
     * Returns the list exactly as given (collected, null or empty); with sendByPrimary the list
     * goes under address in a map with isSendByPrimary but no sn.
     */
    private void finishWithAddresses(List<String> addresses) {

        Object obj = addresses;
        if (sendByPrimary) {
            Map<String, Object> result = new HashMap<>();
            result.put("address", addresses);
            result.put("isSendByPrimary", true);
            obj = result;
        }
        pendingResult.success(obj);
        finish();

        overridePendingTransition(R.anim.no_change, R.anim.slide_down);
    }

    //show address and done button
    private void showAddressDone() {
        // Replaces the mode switch with the count and Done button. It runs once, because
        // onAddressValidated calls it only while multiLayout is visible, and this hides it.
        multiLayout.setVisibility(View.GONE);
        multiModeLayout.setVisibility(View.VISIBLE);

        TextView tvAddress = findViewById(R.id.tv_address);
        TextView tvDone = findViewById(R.id.tv_done);
        addressCountText = findViewById(R.id.tv_address_num);
        // On short screens, for example with scaleHeight 0.5, the address box becomes 37.5 dp
        // tall, Done becomes 26 dp with a 5 dp top margin, and the text sizes are halved.
        if (scaleHeight < 1.0f) {
            ViewGroup.LayoutParams params = addressLayout.getLayoutParams();
            params.height = DeviceUtils.dp2px(this, 75 * scaleHeight);
            addressLayout.setLayoutParams(params);

            LinearLayout.LayoutParams doneParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    DeviceUtils.dp2px(this, 52 * scaleHeight)
            );
            doneParams.topMargin = DeviceUtils.dp2px(this, 10 * scaleHeight);
            doneLayout.setLayoutParams(doneParams);

            addressCountText.setTextSize(20 * scaleHeight);
            tvAddress.setTextSize(16 * scaleHeight);
            tvDone.setTextSize(16 * scaleHeight);
        }
        addressCountText.setText(scannedList.size() + "");
        localizeText(tvAddress, "route_scan_address_scanned_label", "address(es) have been scanned", false);
        localizeText(tvDone, "route_scan_done_label", "Done", false);
        tvDone.setOnClickListener(clickListener);

        BlurringView blurringView = findViewById(R.id.blurring_view_address);
        blurringView.setBlurredView(findViewById(R.id.blurred_view_address));
        blurringView.initBlur(this, 8);

        blurringView = findViewById(R.id.blurring_view_done);
        blurringView.setBlurredView(findViewById(R.id.blurred_view_done));
        blurringView.initBlur(this, 8);
    }

    //call this after check address.
    public void onAddressValidated(boolean isValid, String address) {
        // Receives the host's isValidAddress verdict. A valid address finishes single mode or is
        // added once to the list in multi mode. An invalid one opens the address dialog and asks
        // the host whether it is a primary address, after rewriting marker or redirect forms.
        Timer timer = new Timer();
        if (isValid) {
            if (multiSelected) {
                if (scannedList.contains(address)) { // validate whether address duplicated in scannedList
                    return;
                }
                // Green corners mark the accepted address; the 1 s timer below turns them white.
                scannerView.getScanBoxView().setCornerColor(getResources().getColor(R.color.scan_succ_border_green_color));
                scannedList.add(address);
                // The visibility check makes the first accepted address switch the panel to the
                // count and Done view.
                if (multiSelected && multiLayout.getVisibility() == View.VISIBLE) {
                    showAddressDone();
                }
                addressCountText.setText(scannedList.size() + "");
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        Message message = new Message();
                        message.what = 1;
                        handler.sendMessage(message);
                    }
                }, 1000);
            } else {
                finishWithAddress(address);
            }
            // Feedback also plays in single mode, right after finishing has been requested.
            playScanFeedback();
        } else {
            // The dialog starts in its loading state while the host resolves the address.
            this.addressDialog = new AddressDialog(this, isDarkTheme, channel, pendingResult);
            addressDialog.show();
            addressDialog.setLoading(true, null);
            // The marker form is tried first, and the redirect form only when no marker is found.
            String cfrmAddress = extractCfrmAddress(address);
            if(cfrmAddress != null) {
                address = cfrmAddress;
            } else if (extractRedirectAddress(address) != null){
                address = extractRedirectAddress(address);
            }
            validatePrimaryAddress(address);
            // The close label is applied only if the host returns a translation.
            localizeThen("common_close", this::showDialogCloseText);
        }
    }

    private void showDialogCloseText(String closeText) {
        // Capitalizes only the first character, so CLOSE becomes Close.
        String text = closeText.substring(0, 1) + closeText.substring(1).toLowerCase();
        addressDialog.setCloseText(text);
    }

    /**
     * Asks the host for the address behind a primary address. A map without isAddressVerified
     * counts as verified, while an empty or unverified map shows an invalid-address error in the
     * dialog. Otherwise sendByPrimary is set and the dialog gets the address and result; NFT mint
     * also needs type 1 or 2. Replies that are not maps are ignored.
     */
    private void validatePrimaryAddress(String address) {
        Map<String, String> param = new HashMap<>();
        param.put("currency", currency);
        param.put("address", address);

        channel.invokeMethod("getAddrByPrimaryAddr", param, new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                if (result instanceof Map) {
                    Map resMap = (Map) result;
                    boolean isAddressVerified = true;
                    if (resMap.containsKey("isAddressVerified")) {
                        isAddressVerified = (boolean) resMap.get("isAddressVerified");
                    }
                    if (resMap.containsKey("sn")) {
                        // Stored for finishWithAddress, even if the address is rejected further
                        // down.
                        serialNumber = resMap.get("sn").toString();
                    }
                    if (scanType == SCAN_TYPE_NFT_MINT) {
                        int walletRegStatus = 0;
                        // type defaults to 0, which the NFT-mint check treats like any type other
                        // than 1 or 2.
                        if (resMap.containsKey("type") && resMap.get("type") != null) {
                            walletRegStatus = (int) resMap.get("type");
                        }
                        if (resMap.isEmpty() || !isAddressVerified) {
                            Timer timer = new Timer();
                            scannerView.getScanBoxView().setCornerColor(getResources().getColor(R.color.red));
                            localizeThen("route_scan_invalid_address_label", message -> {
                                if (addressDialog != null && addressDialog.isShowing()) addressDialog.showError(message);
                            });
                            timer.schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    Message message = new Message();
                                    message.what = 1;
                                    handler.sendMessage(message);
                                }
                            }, 1000);
                        } else {
                            // Types 1 and 2 are accepted: the dialog shows the resolved address
                            // and result, and is then dismissed below.
                            if (walletRegStatus == 1 || walletRegStatus == 2) {
                                sendByPrimary = true;
                                if (addressDialog != null && addressDialog.isShowing()) {
                                    if (resMap.containsKey("address")) {
                                        addressDialog.setAddress(currency, resMap.get("address").toString());
                                    }
                                    addressDialog.setLoading(false, result);
                                } else {
                                    return;
                                }
                            } else {
                                // Any other type flashes red and shows a warning tip, then closes
                                // the dialog below only if it is still open.
                                Timer timer = new Timer();
                                scannerView.getScanBoxView().setCornerColor(getResources().getColor(R.color.red));
                                localizeText(null, "route_nft_mint_wallet_warning", "This address is already present in your scanned address list.", true);
                                timer.schedule(new TimerTask() {
                                    @Override
                                    public void run() {
                                        Message message = new Message();
                                        message.what = 1;
                                        handler.sendMessage(message);
                                    }
                                }, 1000);
                                if (addressDialog == null || !addressDialog.isShowing()) {
                                    return;
                                }
                            }
                            addressDialog.dismiss();
                        }
                    } else {
                        // Scans that are not NFT mint need only a non-empty, verified map.
                        if (resMap.isEmpty() || !isAddressVerified) {
                            Timer timer = new Timer();
                            scannerView.getScanBoxView().setCornerColor(getResources().getColor(R.color.red));
                            localizeThen("route_scan_invalid_address_label", message -> {
                                if (addressDialog != null && addressDialog.isShowing()) addressDialog.showError(message);
                            });
                            timer.schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    Message message = new Message();
                                    message.what = 1;
                                    handler.sendMessage(message);
                                }
                            }, 1000);
                        } else {
                            sendByPrimary = true;
                            if (addressDialog != null && addressDialog.isShowing()) {
                                if (resMap.containsKey("address")) {
                                    addressDialog.setAddress(currency, resMap.get("address").toString());
                                }
                                addressDialog.setLoading(false, result);
                                // Here the dialog is dismissed right after it receives the result.
                                addressDialog.dismiss();
                            }
                        }
                    }
                }
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                // A channel error shows a toast and leaves the dialog as it is.
                Toast.makeText(ScannerActivity.this, "Validate address failed", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void notImplemented() {
            }
        });
    }

    /**
     * Entry point for primary-address scans. In multi mode a repeated address flashes red, shows a
     * tip and stops here; otherwise the host's isValidAddress call decides, and only a Boolean
     * reply reaches onAddressValidated.
     */
    public void checkAddress(String coin, final String address) {
        // validate whether address duplicate in scannedList
        if (multiSelected && scannedList.contains(address)) {
            Timer timer = new Timer();
            scannerView.getScanBoxView().setCornerColor(getResources().getColor(R.color.red));
            localizeText(null, "route_scan_already_scanned_address_label", "This address is already present in your scanned address list.", true);
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    Message message = new Message();
                    message.what = 1;
                    handler.sendMessage(message);
                }
            }, 1000);
            return;
        }
        Map<String, Object> params = new HashMap<>();
        params.put("currency", coin);
        params.put("address", address);
        // NFT mint always asks the host to ignore BIP21 formatting; other scans ask for this only
        // in multi mode.
        params.put("isIgnoreBIP21", scanType == SCAN_TYPE_NFT_MINT ? true : multiSelected);
        channel.invokeMethod("isValidAddress", params, new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                if (result instanceof Boolean) {
                    onAddressValidated((Boolean) result, address);
                }
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                Toast.makeText(ScannerActivity.this, "Validate address failed", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void notImplemented() {
            }
        });
    }

    // slide animation for single and multi mode
    public void slideAnimation(final float from, final float to) {
        // TranslateAnimation moves only the drawing, so when it ends the view is laid out again at
        // its left edge plus the offset to keep the new position; a to minus from of 291 leaves it
        // 291 px further right.
        TranslateAnimation animation = new TranslateAnimation(from, to, 0, 0);

        animation.setDuration(200);

        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation arg0) {
                int left = animText.getLeft() + (int) (to - from);
                int top = animText.getTop();

                int width = animText.getWidth();
                int height = animText.getHeight();
                animText.clearAnimation();
                animText.layout(left, top, left + width, top + height);
            }
        });

        animText.startAnimation(animation);
    }

    /**
     * Returns everything after the first = for text starting with the fixed https prefix, for
     * example the prefix plus pay?to=XYZ gives XYZ; any other text gives null.
     */
    String extractRedirectAddress(String raw) {
        if (raw == null) return null;
        if (raw.length() == 0) return null;
        if (!raw.startsWith("https://codes.wallet.example/")) return null;
        if (!raw.contains("=")) return null;
        return raw.substring(raw.indexOf("=") + 1);
    }

    /**
     * Returns the 75 characters that start at the first cfrm38 marker, or null. An 80-character
     * text with the marker at index 10 leaves only 70 characters, so it returns null even though
     * it passed the length check.
     */
    String extractCfrmAddress(String raw) {
        if (raw == null) return null;
        if (raw.length() == 0) return null;
        if (!raw.contains("cfrm38")) return null;
        if (raw.length() < 75) return null;
        int start = raw.indexOf("cfrm38");
        int end = Math.min(start + 75, raw.length());
        String result = raw.substring(start, end);
        if (result.length() != 75) return null;
        return result;
    }
}
