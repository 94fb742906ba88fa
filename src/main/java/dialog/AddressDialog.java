/*
 * A dialog with a loading indicator, an address line, an error line and a close button; the
 * constructor picks the themed background and text colour. Callers drive it with setLoading(true),
 * then setAddress or showError, then setLoading(false). When the load ends with an address stored,
 * that address is passed once to the owner's onAddressValidated(true, address). The stored address
 * is cleared first, so a second setLoading(false) passes nothing.
 */
package dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jaldevio.R;
import com.jaldevio.ScannerActivity;

import io.flutter.plugin.common.MethodChannel;

/**
 * Shows the lookup of a primary address: a loading indicator, then the address found or an error.
 * An address found hands itself back to the scanner as a validated one once the lookup has ended.
 */
public class AddressDialog extends Dialog {

    /**
     * Must be a ScannerActivity, because setLoading casts it to one.
     */
    private final Context owner;
    private final ProgressBar loading;
    private final TextView addressText;
    private final TextView errorText;
    private final TextView closeButton;
    private String address;

    /**
     * isDarkTheme is unboxed in the ternaries below, so it must not be null.
     */
    public AddressDialog(Context context, Boolean isDarkTheme, MethodChannel channel, MethodChannel.Result pendingResult) {
        super(context);
        owner = context;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_address);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        loading = findViewById(R.id.address_loading);
        addressText = findViewById(R.id.address_text);
        errorText = findViewById(R.id.address_error);
        closeButton = findViewById(R.id.address_close);
        findViewById(R.id.dialog_root).setBackgroundResource(isDarkTheme ? R.drawable.bg_scan_bottom_dark : R.drawable.bg_scan_bottom_light);
        // The themed colour is applied to the address and the close button only; the error text
        // keeps its layout colour.
        int textColor = context.getColor(isDarkTheme ? R.color.white : R.color.text_color_gray_dark);
        addressText.setTextColor(textColor);
        closeButton.setTextColor(textColor);
        closeButton.setOnClickListener(v -> dismiss());
    }

    public void setLoading(boolean isLoading, Object result) {
        loading.setVisibility(isLoading ? View.VISIBLE : View.GONE);
        // Starting a load hides an old error but leaves an earlier address shown.
        if (isLoading) {
            errorText.setVisibility(View.GONE);
        } else if (address != null) {
            String validated = address;
            address = null;
            ((ScannerActivity) owner).onAddressValidated(true, validated);
        }
    }

    public void setAddress(String currency, String address) {
        this.address = address;
        // Example: currency "btc" and address "bc1x" show "BTC" above "bc1x". A null currency
        // shows the address alone.
        addressText.setText(currency == null ? address : currency.toUpperCase() + "\n" + address);
        addressText.setVisibility(View.VISIBLE);
    }

    /**
     * Does not clear a stored address, so a later setLoading(false) would still pass it to the
     * owner.
     */
    public void showError(String message) {
        loading.setVisibility(View.GONE);
        errorText.setText(message);
        errorText.setVisibility(View.VISIBLE);
    }

    public void setCloseText(String text) {
        closeButton.setText(text);
    }
}
