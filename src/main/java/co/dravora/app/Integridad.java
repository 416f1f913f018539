/*
 * Holds the reference values that Verificador compares at run time: the expected
 * signing-certificate digest, asset paths paired with expected SHA-256 hex digests, descriptive
 * strings copied into the status JSON, and the public keys tried in turn when checking a license.
 */
package co.dravora.app;

/** Constantes de integridad que comprueba Verificador. */
final class Integridad {
    // SHA-256 del certificado con que se firmó el paquete
    static final String FIRMA = "8a220b4b1508cd1a999de6f6f209d3374f4b5378b9b8e4fa03af272606088c49";
    // Rutas y SHA-256 de los assets críticos
    static final String[][] ASSETS = {
        {"www/index.html", "ec184c5342bfaa69f3758ded76aa323d53b967c4818cd9c34ab1e3cd51cc69f3"},
        {"www/js/sig.js", "f5a925c122e8e2bf3e89ab8583a409defb331ca4b14180218361b9b774434e80"},
        {"www/js/config.js", "3deb498a22044f4e8e7f043f51ad2ce7f93b67ba8645a96e911e0511eff14c4a"},
        {"www/css/app.css", "4fcb78165dce0d2f0a3297f1a6b5cdb556c3186c2ab9f2e7ab7962b7c2806a82"},
    };
    static final String EDICION = "lite";
    static final String AUTOR = "Mapas Demo — Juan Pérez Gómez";
    static final String HUELLA = "1d372cbad56458abfed92b362ab55c57ac60ac9550e675983c867a6e9df664d7";
    // Claves públicas ECDSA P-256 (SPKI, base64) que validan las licencias.
    // El verificador acepta una licencia firmada por cualquier clave listada.
    static final String[] LICENCIA_PUBS = {
        "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEtHeUoikb/q3FeJrjsiarc/0gRaztl9vO3xjQsGhP8H4KSoGqAaB9Cbk04vwzDH94WZTTjwClNV3c4/OzdVgBQA==",
        "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEI6/A3IcNWfLktviVb4yb3kB7G/M8L9Lk2jIm2pcmLVjA8K1g/Od/OSsM4dSg0Lb2m0wwNbQqQ0gJ4OvmQtRzrQ==",
    };
    private Integridad() {}
}
