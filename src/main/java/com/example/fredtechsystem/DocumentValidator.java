package com.example.fredtechsystem;

import java.util.Locale;

/**
 * Validación de documento de identidad para factura electrónica SRI.
 *
 * Tipos reconocidos (código SRI):
 *   04 = RUC        (13 dígitos)
 *   05 = Cédula     (10 dígitos)
 *   06 = Pasaporte  (alfanumérico, sin algoritmo de validación)
 *   07 = Consumidor final (sin identificación: 9999999999999)
 *
 * Validación con Módulo 10:
 *   - Provincia 1..24 (o 30)
 *   - Tercer dígito: 0-5 persona natural, 6 público, 9 privado
 *   - Dígito verificador contra Módulo 10
 *
 * Clase pura (sin Android).
 */
public final class DocumentValidator {

    private DocumentValidator() { }

    public static final String TYPE_RUC = "04";
    public static final String TYPE_CEDULA = "05";
    public static final String TYPE_PASAPORTE = "06";
    public static final String TYPE_CONSUMIDOR_FINAL = "07";

    public static final String CONSUMIDOR_FINAL_DOC = "9999999999999";
    public static final String CONSUMIDOR_FINAL_NAME = "CONSUMIDOR FINAL";

    /** Resultado de la validación de un documento. */
    public static final class Result {
        public final boolean valid;
        public final String type;      // TYPE_* (null si inválido)
        public final String document;  // documento normalizado
        public final String error;     // mensaje si inválido

        private Result(boolean valid, String type, String document, String error) {
            this.valid = valid;
            this.type = type;
            this.document = document;
            this.error = error;
        }

        static Result ok(String type, String doc) {
            return new Result(true, type, doc, null);
        }

        static Result fail(String error) {
            return new Result(false, null, null, error);
        }
    }

    /** Quita espacios, guiones y puntos, y pasa a mayúsculas. */
    public static String normalize(String raw) {
        if (raw == null) return "";
        // Example: " 170.123-4567 " gives "1701234567". null gives "", which detect treats as
        // final consumer.
        return raw.trim().replaceAll("[\\s\\-.]", "").toUpperCase(Locale.ROOT);
    }

    /**
     * Detecta el tipo de documento y lo valida con su algoritmo correspondiente.
     *   - vacío o 9999999999999 → consumidor final
     *   - 10 dígitos → cédula (valida Módulo 10)
     *   - 13 dígitos → RUC
     *   - alfanumérico 3-20 → pasaporte (se acepta sin algoritmo)
     */
    public static Result detect(String raw) {
        String doc = normalize(raw);
        // Blank input is valid and means final consumer.
        if (doc.isEmpty() || doc.equals(CONSUMIDOR_FINAL_DOC)) {
            return Result.ok(TYPE_CONSUMIDOR_FINAL, CONSUMIDOR_FINAL_DOC);
        }
        // An all-digit string of any other length is rejected here and never reaches the passport
        // rule, so "12345" fails.
        if (doc.matches("\\d+")) {
            if (doc.length() == 10) {
                return isValidCedula(doc)
                        ? Result.ok(TYPE_CEDULA, doc)
                        : Result.fail("Cédula no válida");
            }
            if (doc.length() == 13) {
                return isValidRuc(doc)
                        ? Result.ok(TYPE_RUC, doc)
                        : Result.fail("RUC no válido");
            }
            return Result.fail("Debe tener 10 dígitos (cédula) o 13 (RUC)");
        }
        // Alfanumérico → pasaporte
        if (doc.matches("[A-Z0-9]{3,20}")) {
            return Result.ok(TYPE_PASAPORTE, doc);
        }
        return Result.fail("Documento no válido");
    }

    /** Etiqueta legible del tipo. */
    public static String typeLabel(String type) {
        if (TYPE_RUC.equals(type)) return "RUC";
        if (TYPE_CEDULA.equals(type)) return "Cédula";
        if (TYPE_PASAPORTE.equals(type)) return "Pasaporte";
        // null and any unrecognised type also fall through to this label.
        return "Consumidor final";
    }

    // ---------------------------------------------------------------------
    // Algoritmos de validación
    // ---------------------------------------------------------------------

    /** Provincia válida: 1..24 o 30. */
    private static boolean validProvince(String doc) {
        // Both callers check the string is all digits beforehand, so parseInt always receives two
        // digits.
        int provincia = Integer.parseInt(doc.substring(0, 2));
        return (provincia >= 1 && provincia <= 24) || provincia == 30;
    }

    /**
     * Valida cédula (10 dígitos) con Módulo 10:
     *   - provincia válida, tercer dígito < 6
     *   - multiplicadores 2,1,2,1,2,1,2,1,2 sobre los nueve primeros dígitos
     *   - si producto > 9, restar 9
     *   - suma; dígito verificador = (10 - suma%10) % 10
     */
    public static boolean isValidCedula(String cedula) {
        if (cedula == null || !cedula.matches("\\d{10}")) return false;
        if (!validProvince(cedula)) return false;
        int tercer = cedula.charAt(2) - '0';
        if (tercer >= 6) return false; // cédula persona natural: 0-5
        int suma = 0;
        for (int i = 0; i < 9; i++) {
            int d = cedula.charAt(i) - '0';
            // Indices 0, 2, 4, 6 and 8 are doubled.
            if (i % 2 == 0) { d *= 2; if (d > 9) d -= 9; }
            suma += d;
        }
        // Example: a sum of 27 gives (10 - 7) % 10 = 3, and a sum of 30 gives 0.
        int verificador = (10 - (suma % 10)) % 10;
        return verificador == (cedula.charAt(9) - '0');
    }

    /**
     * Valida RUC:
     *   - 13 dígitos, no termina en "000"
     *   - provincia válida
     *   - tercer dígito: 0-5 persona natural (valida como cédula los 10 primeros),
     *     6 público, 9 privado
     */
    public static boolean isValidRuc(String ruc) {
        if (ruc == null || !ruc.matches("\\d{13}")) return false;
        if (!validProvince(ruc)) return false;
        // Digits 11-13 equal to "000" are rejected for every kind of RUC.
        if (ruc.endsWith("000")) return false;
        int tercer = ruc.charAt(2) - '0';
        if (tercer < 6) {
            // Persona natural: los 10 primeros son una cédula válida
            return isValidCedula(ruc.substring(0, 10));
        }
        if (tercer == 6) return true;      // público: validación detallada omitida
        if (tercer == 9) return true;      // privado: validación detallada omitida
        // A third digit of 7 or 8 is not valid.
        return false;
    }
}
