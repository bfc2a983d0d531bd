package com.velribex.desktop.service;

import com.example.fredtechsystem.StaffSession;
import com.example.fredtechsystem.TaxRegime;
import com.velribex.desktop.cloud.CloudService;
import com.velribex.desktop.db.CreditNoteRepo;
import com.velribex.desktop.db.CustomerRepo;
import com.velribex.desktop.db.Db;
import com.velribex.desktop.db.InvoiceRepo;
import com.velribex.desktop.db.ProductRepo;
import com.velribex.desktop.db.Settings;
import com.velribex.desktop.db.StockRepo;
import com.velribex.desktop.license.DesktopLicense;
import com.velribex.desktop.mail.MailService;

import java.sql.SQLException;

/**
 * Un solo contenedor con las repos y los casos de uso.
 *
 * <p>Necesita el {@link Db} ya abierto: las repos se crean con el correo del propietario
 * que guarda la configuración.
 */
public final class AppServices {

    public final Db db;
    public final Settings settings;

    public final ProductRepo      products;
    public final StockRepo        stock;
    public final CustomerRepo     customers;
    public final InvoiceRepo      invoices;
    public final CreditNoteRepo   creditNotes;
    public final InventoryService inventory;
    public final SaleService      sales;
    public final ShiftService     shifts;
    public final SriService       sri;
    public final CreditNoteService creditNoteService;

    /** Usuarios, roles y lo que cada quien puede ver. */
    public final StaffService staff;

    /** Licencia del programa. */
    public final DesktopLicense license;

    public final CloudService cloud;

    public final MailService mail;

    public final RestaurantService restaurant;

    /** Respaldos: hace copias solo, las revisa y las deja restaurar. */
    public final BackupService backup;

    /** Cotizaciones. */
    public final QuoteService quotes;

    /** Notas del mostrador. */
    public final NoteService notes;

    /**
     * Each service receives this object while it is still being built, so any field assigned
     * further down is still null. A constructor that reads another service must therefore run
     * after that service's line.
     */
    public AppServices(Db db) throws SQLException {
        this.db = db;
        this.settings = new Settings(db);

        // The owner email is read once here, and every repo is built with this value.
        String owner = settings.ownerEmail();
        this.products  = new ProductRepo(db, owner);
        this.stock     = new StockRepo(db, owner);
        this.customers = new CustomerRepo(db, owner);
        this.invoices  = new InvoiceRepo(db, owner);
        this.creditNotes = new CreditNoteRepo(db, owner);

        this.inventory = new InventoryService(this);
        this.shifts    = new ShiftService(this);
        this.sri       = new SriService(this);
        this.cloud     = new CloudService(this);
        this.mail      = new MailService(this);
        this.restaurant = new RestaurantService(this);
        this.backup     = new BackupService(this);
        this.quotes     = new QuoteService(this);
        this.notes      = new NoteService(this);
        this.creditNoteService = new CreditNoteService(this);
        this.license = new DesktopLicense(settings);
        this.staff   = new StaffService(this);
        // This runs before SaleService exists, so it cannot rely on sales.
        this.staff.refreshEnabled();

        this.sales = new SaleService(this);

        // This is called last because it reads settings and sets a static flag in the tax engine,
        // which applies to the whole process. Call applyTaxRegime again after changing the
        // setting.
        applyTaxRegime();
    }

    /** Llevar al motor el régimen que diga la base. */
    public void applyTaxRegime() {
        // When the key is missing, the regime defaults to not exempt.
        TaxRegime.setIvaExempt(settings.getBool(Settings.IVA_EXEMPT, false));
    }

    /** El nombre de quien opera ahora, o "Caja" si no hay nadie. */
    public String actorName() {
        String n = StaffSession.actorName();
        // Null and empty names are treated alike, so callers always get a non-empty name to log.
        return (n == null || n.isEmpty()) ? "Caja" : n;
    }
}
