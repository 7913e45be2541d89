// Stand-in for the host framework's listener of one request code's activity results.
package com.konylabs.ffi;

import android.content.Intent;

public interface ActivityResultListener {
    void onActivityResult(int requestCode, int resultCode, Intent data);
}
