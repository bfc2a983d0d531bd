package com.example.fredtechsystem.sri;

import com.google.zxing.oned.Code128Writer;

/** Código de barras Code 128 de la clave de acceso (el RIDE lo dibuja). */
public final class Code128 {
    private Code128() {}

    /** Módulos de izquierda a derecha, sin márgenes; true = barra oscura. */
    public static boolean[] modules(String data) {
        return new Code128Writer().encode(data);
    }
}
