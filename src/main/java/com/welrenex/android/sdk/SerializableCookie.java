/*
 * Makes an Apache Cookie pass through Java serialization. writeObject writes the name, value,
 * comment, domain, expiry, path, version and secure flag, and readObject reads them back in the
 * same order into a BasicClientCookie. getCookie returns that rebuilt cookie when present, and the
 * wrapped one otherwise.
 */
package com.welrenex.android.sdk;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Date;

import lombok.SneakyThrows;

import org.apache.http.cookie.Cookie;
import org.apache.http.impl.cookie.BasicClientCookie;

/**
 * A utility decorator for making a Cookie serializable
 */
public final class SerializableCookie implements Serializable {

    /**
     * A serialized stream can only be read back by a class declaring this same value.
     */
    private static final long serialVersionUID = 0;

    /**
     * The wrapped cookie is transient, so writeObject writes the fields of getCookie() one by one.
     * After deserialization this field is null and clientCookie holds the rebuilt copy.
     */
    private final transient Cookie cookie;
    private transient BasicClientCookie clientCookie;

    public SerializableCookie(CookieSource source, Cookie cookie) {
        this.cookie = cookie;
    }

    @SneakyThrows
    private void writeObject(ObjectOutputStream out) {
        Cookie cookie = getCookie();
        out.writeObject(cookie.getName());
        out.writeObject(cookie.getValue());
        out.writeObject(cookie.getComment());
        out.writeObject(cookie.getDomain());
        out.writeObject(cookie.getExpiryDate());
        out.writeObject(cookie.getPath());
        out.writeInt(cookie.getVersion());
        out.writeBoolean(cookie.isSecure());
    }

    /**
     * A null expiry date was written as a null object, so it reads back as null through the cast.
     */
    @SneakyThrows
    private void readObject(ObjectInputStream in) {
        String name = (String) in.readObject();
        String value = (String) in.readObject();
        clientCookie = new BasicClientCookie(name, value);
        clientCookie.setComment((String) in.readObject());
        clientCookie.setDomain((String) in.readObject());
        clientCookie.setExpiryDate((Date) in.readObject());
        clientCookie.setPath((String) in.readObject());
        clientCookie.setVersion(in.readInt());
        clientCookie.setSecure(in.readBoolean());
    }

    /**
     * On the instance built by the constructor, clientCookie is null and the wrapped cookie is
     * returned.
     */
    public final Cookie getCookie() {
        Cookie bestCookie = cookie;
        if (clientCookie != null) {
            bestCookie = clientCookie;
        }
        return bestCookie;
    }
}
