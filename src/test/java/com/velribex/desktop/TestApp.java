/*
 * Helpers that build the program's full set of services on a database file in a test directory,
 * and repeat common steps: creating a product, selling it through the cart, making a sample
 * customer and switching e-invoicing on. Products are saved through the inventory service, and the
 * id it returns is stored back on the entity.
 */
package com.velribex.desktop;

import com.example.fredtechsystem.CartManager;
import com.example.fredtechsystem.database.ProductEntity;
import com.example.fredtechsystem.sri.SriConfig;
import com.velribex.desktop.db.CustomerRepo;
import com.velribex.desktop.db.Db;
import com.velribex.desktop.service.AppServices;
import com.velribex.desktop.service.SaleService;

import java.io.File;
import java.nio.file.Path;
import java.util.List;

/** The program's services on a fresh database, and the few steps the tests repeat. */
public final class TestApp {
    private TestApp() {}

    public static AppServices open(Path dir) throws Exception {
        return new AppServices(Db.open(dir.resolve("velribex.db").toString()));
    }

    public static ProductEntity product(AppServices app, String code, String name, long priceCents, int stock) throws Exception {
        ProductEntity p = new ProductEntity();
        p.code = code;
        p.name = name;
        p.priceCents = priceCents;
        // Cost is half the price with integer division: 250 gives 125, and 125 gives 62.
        p.costCents = priceCents / 2;
        p.ivaRate = 15;
        p.stock = stock;
        p.id = app.inventory.createProduct(p);
        return p;
    }

    /** One line of {@code qty} units, paid with {@code method} ("01" cash); null customer = final consumer. */
    public static SaleService.Result sell(AppServices app, ProductEntity p, int qty, String method,
                                          CustomerRepo.Customer customer) throws Exception {
        // Through the cart, as the sales counter builds it.
        CartManager.clearCart();
        // Reads the product back by id, so the cart sees the stored stock rather than the fields
        // on the caller's object.
        CartManager.addProduct(app.products.byId(p.id), qty);
        List<CartManager.CartItem> items = CartManager.snapshot();
        // The cart is static, so it is emptied again once its lines are taken; performSale
        // receives the taken list.
        CartManager.clearCart();
        SaleService.Payment pay = new SaleService.Payment();
        pay.method = method;
        return app.sales.performSale(customer, pay, items);
    }

    public static CustomerRepo.Customer customer(String email) {
        CustomerRepo.Customer c = new CustomerRepo.Customer();
        c.idType = "05";
        // The same document CloudSyncTest later searches for on the second PC.
        c.document = "1710034065";
        c.name = "Juan Pérez";
        c.email = email;
        c.address = "Quito";
        return c;
    }

    /** E-invoicing on in the test environment, with the test signature. */
    public static void enableSri(AppServices app) throws Exception {
        // Loads the stored configuration, changes only these fields and saves it before the
        // signature file is imported.
        SriConfig c = app.sri.store.load();
        c.enabled = true;
        c.environment = SriConfig.ENV_TEST;
        c.ruc = "1790012345001";
        c.razonSocial = "COMERCIAL ANDINA S.A.";
        c.nombreComercial = "Andina";
        c.dirMatriz = "Av. Amazonas N24-03, Quito";
        c.dirEstablecimiento = c.dirMatriz;
        app.sri.store.save(c);
        app.sri.store.importFirma(new File(TestApp.class.getResource("/firma-prueba.p12").toURI()), "clave123".toCharArray());
    }
}
