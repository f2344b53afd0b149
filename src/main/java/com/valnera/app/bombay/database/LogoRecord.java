/*
 * LitePal row holding a logo image's bytes, keyed by a required, unique code.
 */
package com.valnera.app.bombay.database;

import org.litepal.annotation.Column;
import org.litepal.crud.LitePalSupport;

public class LogoRecord extends LitePalSupport {
    public byte[] photo;
    @Column(nullable = false, unique = true)
    public String code;
}
