package com.example.fredtechsystem.database;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.Index;
import androidx.room.PrimaryKey;

/**
 * syncId is unique; several products may still have a null syncId.
 */
@Entity(tableName = "products", indices = {@Index("userEmail"), @Index(value = "syncId", unique = true)})
public class ProductEntity {
    @PrimaryKey(autoGenerate = true)
    public long id;

    @NonNull public String userEmail = "";
    public String code;                 // código del producto
    @NonNull public String name = "";
    // Whether this includes IVA depends on priceIncludesIva.
    public long priceCents;             // precio en centavos
    /** true = priceCents YA incluye IVA. Default 0 = precio sin IVA. */
    @ColumnInfo(defaultValue = "0")
    public boolean priceIncludesIva;
    // The default of 15 applies only to objects built in code; the column declares no schema
    // default.
    public int ivaRate = 15;            // tarifa de IVA (por defecto 15)
    // Plain int with no lower bound in the schema.
    public int stock;
    @ColumnInfo(defaultValue = "0")
    public long costCents;
    public String description;
    public String photoUri;
    public long createdAt;
    @ColumnInfo(defaultValue = "0")
    public boolean isService;           // servicio/ítem personalizado

    public String category;             // categoría POS
    public String optionsSpec;          // opciones del modificador
    public String recipeSpec;           // lista de adicionales
    public String unit;                 // unidad de medida
    @ColumnInfo(defaultValue = "0")
    public int minStock;                // umbral de stock bajo

    // --- Sync con el cloud ---
    /** Identificador de la ficha entre dispositivos. */
    public String syncId;
    /** Última edición (epoch ms). */
    @ColumnInfo(defaultValue = "0")
    public long syncUpdatedAt;
    /** 1 = cambio local pendiente de subir. */
    @ColumnInfo(defaultValue = "0")
    public int syncDirty;
}
