/*
 * Serializable base type that carries an Android Context in a public field, with a getter and
 * setter.
 */
package melbetix.jxxhy.zhxy.entity;

import android.content.Context;

import java.io.Serializable;

public class BaseEnty implements Serializable {
    public Context getMcontext() {
        return mcontext;
    }

    public void setMcontext(Context mcontext) {
        this.mcontext = mcontext;
    }

    public Context mcontext;
}
