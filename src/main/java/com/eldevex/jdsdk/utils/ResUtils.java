/*
 * Resolves resource ids by name and type in the calling app's package through
 * Resources.getIdentifier, so layouts, strings, drawables, styles and view ids can be found
 * without a generated R class. An unknown name yields 0.
 */
package com.eldevex.jdsdk.utils;

import android.content.Context;

public class ResUtils {

    public static int getLayoutId(Context context,String res){
        return context.getResources().getIdentifier(res,"layout",context.getPackageName());
    }

    public static int getStringId(Context context,String res){
        return context.getResources().getIdentifier(res,"string",context.getPackageName());
    }

    public static int getDrawableId(Context context,String res){
        return context.getResources().getIdentifier(res,"drawable",context.getPackageName());
    }

    public static int getStyleId(Context context,String res){
        return context.getResources().getIdentifier(res,"style",context.getPackageName());
    }

    public static int getViewId(Context context,String res){
        return context.getResources().getIdentifier(res,"id",context.getPackageName());
    }
}
