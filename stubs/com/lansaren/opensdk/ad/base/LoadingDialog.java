// Stand-in for the game's ad SDK (the maker's own, not to be had): a plain dialog with a progress spinner.
package com.lansaren.opensdk.ad.base;

import android.app.Dialog;
import android.content.Context;
import android.widget.ProgressBar;

public class LoadingDialog extends Dialog {
    public LoadingDialog(Context context) {
        super(context);
        setCancelable(false);
        setContentView(new ProgressBar(context));
    }
}
