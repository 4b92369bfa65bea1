/*
 * Declares a final class with no methods, holding only state: two static fields shared by every
 * instance, plus per-instance references to a context, executor, handler and three maps.
 */
package com.google.android.gms.common.images;

import android.content.Context;
import android.os.Handler;

import com.google.android.gms.b.xs;

import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.ExecutorService;

public final class ImageManager {

    static final Object a = new Object();
    /**
     * Raw HashSet, so the compiler checks no element type.
     */
    static HashSet b = new HashSet();
    xs g;
    Context c;
    ExecutorService e;
    b f;
    Handler d;
    Map h;
    Map i;
    Map j;

}
