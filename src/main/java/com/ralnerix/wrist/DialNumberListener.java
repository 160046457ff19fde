/*
 * Queues a phone-number command for a fixed number on every click; the clicked view is ignored.
 */
package com.ralnerix.wrist;

import android.view.View;

import com.ralnerix.utils.CommandBuilder;

final class DialNumberListener implements View.OnClickListener {
    final BandFragment fragment;

    DialNumberListener(BandFragment bandFragment) {
        this.fragment = bandFragment;
    }

    public final void onClick(View view) {
        BandService.enqueueCommand(CommandBuilder.buildPhoneNumberCommand("13800000000"));
    }

}
