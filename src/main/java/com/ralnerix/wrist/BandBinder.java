/*
 * Binder handed to a client binding the service; attaching an activity wires it into the service
 * and returns the service for direct calls.
 */
package com.ralnerix.wrist;

import android.os.Binder;

import com.ralnerix.utils.CommandParser;

public final class BandBinder extends Binder {
    final BandService service;

    public BandBinder(BandService bandService) {
        this.service = bandService;
    }

    public final BandService attachActivity(MainActivity mainActivity) {
        this.service.mainActivity = mainActivity;
        // A new parser is built on every attach, from the activity just stored, so this must
        // follow the line above.
        this.service.commandParser = new CommandParser(this.service.mainActivity);
        BandService.appContext = this.service;
        return this.service;
    }

}
