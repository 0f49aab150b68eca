/*
 * Stand-in for Google's push client library, which is not to be had here. register answers as the
 * push service would: with a registration intent that carries a new id, sent to the app's
 * GCMIntentService.
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;

import java.util.UUID;

public final class GCMRegistrar {
    private GCMRegistrar() {
    }

    public static void register(Context context, String... senderIds) {
        Intent intent = new Intent(GCMBaseIntentService.ACTION_REGISTRATION);
        intent.setClassName(context.getPackageName(), context.getPackageName() + ".GCMIntentService");
        intent.putExtra("registration_id", UUID.randomUUID().toString());
        context.startService(intent);
    }
}
