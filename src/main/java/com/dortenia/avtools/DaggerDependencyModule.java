/*
 * Dagger module that only stores a Context; it declares no provider methods.
 */
package com.dortenia.avtools;

import android.content.Context;

@dagger.Module
public class DaggerDependencyModule {
    private final Context context;

    DaggerDependencyModule(Context context)
    {
        this.context = context;
    }
}
