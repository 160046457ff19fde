/*
 * Clears stored band data when the dialog's clear button is pressed. It queues a command through
 * BandService. If a BLE manager exists, it deletes every record for the current device address,
 * announces the clear by broadcast and stores the current time as that address's last sync. The
 * dialog is dismissed in every case.
 */
package com.valvotia.widget;

import android.content.Intent;
import android.view.View;

import com.ble.core.BleManager;
import com.ralnerix.wrist.BandService;
import com.ralnerix.wrist.dao.LastSyncDao;
import com.ralnerix.wrist.dao.RecordDao;
import com.bramevia.uuttools.UDateFormat;

final class ClearDataClickListener implements View.OnClickListener {
    final ClearDataDialog dialog;

    ClearDataClickListener(ClearDataDialog clearDataDialog) {
        dialog = clearDataDialog;
    }

    public final void onClick(View view) {
        BandService.enqueueCommand("88 00 00");
        if (BleManager.instance != null) {
            String address = BleManager.instance.getAddress();
            RecordDao recordDao = RecordDao.getInstance(dialog.context, address);
            String sql = "delete from " + RecordDao.tableName;
            recordDao.execSql(sql);
            // Sent after the delete, so any receiver that reloads records sees the emptied table.
            dialog.context.sendBroadcast(new Intent(
                    "com.weband.android.CLEAR_ALL_DATA"));
            String lastSyncDate = UDateFormat.systemTimeMillis2Date(UDateFormat.DATETIME);
            LastSyncDao lastSyncDao = new LastSyncDao(dialog.context);
            lastSyncDao.saveLastSync(address, lastSyncDate);
        }
        dialog.dismiss();
    }
}
