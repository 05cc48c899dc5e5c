package com.qualazo.sharedcloudalbum.features.album;

import androidx.compose.runtime.Composer;
import androidx.compose.ui.Modifier;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

// Captures the sheet's arguments and forwards them, with the composer, to the generated lambda body.
public final class UploadPermissionRequestsSheetKt$$ExternalSyntheticLambda0 implements Function2 {
    /**
     * Field order matches the argument order passed on in invoke; keep them aligned.
     */
    public final String capturedString;
    public final boolean capturedFlag1;
    public final boolean capturedFlag2;
    public final boolean capturedFlag3;
    public final Modifier modifier;
    public final Function0 callback;
    /**
     * changed and defaults are Compose bit masks, forwarded unchanged.
     */
    public final int changed;
    public final int defaults;

    public UploadPermissionRequestsSheetKt$$ExternalSyntheticLambda0(String str, boolean z, boolean z2, boolean z3, Modifier modifier, Function0 function0, int i, int i2) {
        this.capturedString = str;
        this.capturedFlag1 = z;
        this.capturedFlag2 = z2;
        this.capturedFlag3 = z3;
        this.modifier = modifier;
        this.callback = function0;
        this.changed = i;
        this.defaults = i2;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        // obj must be a Composer and obj2 a non-null Integer, or the cast or unboxing throws.
        return UploadPermissionRequestsSheetKt.$r8$lambda$EAvBLIMRrhxAWfcsOGG9zA1tW10(this.capturedString, this.capturedFlag1, this.capturedFlag2, this.capturedFlag3, this.modifier, this.callback, this.changed, this.defaults, (Composer) obj, ((Integer) obj2).intValue());
    }
}
