/*
 * Draws a restaurant floor map as button tiles, one per configured table plus one per open
 * takeaway order, and rebuilds it on show, after tile clicks and every five seconds while visible.
 * reload reads the restaurant config and open orders from app.restaurant, matches dine-in orders
 * to table numbers and refills both flow panes from scratch. Each occupied tile computes its
 * order's bill to show the total, elapsed minutes and guests. Clicking a tile opens the existing
 * order in OrderDialog or, for a free table, asks for guests and opens a new order.
 */
package com.velribex.desktop.ui;

import com.example.fredtechsystem.Money;
import com.velribex.desktop.db.RestaurantRepo;
import com.velribex.desktop.pos.CashierPrinter;
import com.velribex.desktop.service.AppServices;
import com.velribex.desktop.service.RestaurantService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.util.Duration;

/** Mapa de mesas. El color de cada mesa muestra si está libre, ocupada o pidió la cuenta. */
public final class TablesView implements View {

    private final AppServices app;
    private final CashierPrinter printer;
    private final MainWindow main;
    private final VBox root = new VBox(14);
    private final FlowPane tables = new FlowPane(14, 14);
    private final FlowPane takeaway = new FlowPane(14, 14);
    private final Label summary = new Label();
    private final Timeline timer;

    public TablesView(AppServices app, CashierPrinter printer, MainWindow main) {
        this.app = app;
        this.printer = printer;
        this.main = main;

        Button newTakeaway = ProductsView.primary("+ Pedido para llevar", e -> openTakeaway());
        Label legend = new Label("●  Libre     ●  Ocupada     ●  Pidió la cuenta");
        legend.getStyleClass().add("hint");
        HBox top = new HBox(16, Fx.title("Mesas"), summary, Fx.spacer(), legend, newTakeaway);
        top.setAlignment(Pos.CENTER_LEFT);

        Label tk = Fx.title("Para llevar");
        tk.setStyle("-fx-font-size: 18px;");
        VBox inner = new VBox(14, tables, tk, takeaway);
        ScrollPane sp = new ScrollPane(inner);
        sp.setFitToWidth(true);
        VBox.setVgrow(sp, Priority.ALWAYS);

        root.getChildren().addAll(top, sp);
        root.getStyleClass().add("page");

        // Se refresca solo cada 5 segundos mientras está a la vista.
        timer = new Timeline(new KeyFrame(Duration.seconds(5), e -> {
            // The timeline is started once and runs for the life of the view; this check makes
            // ticks do nothing while the view is detached from a scene or hidden.
            if (root.getScene() != null && root.isVisible()) {
                reload();
            }
        }));
        timer.setCycleCount(Timeline.INDEFINITE);
        timer.play();
    }

    @Override
    public Node root() {
        return root;
    }

    @Override
    public void onShow() {
        reload();
    }

    private void reload() {
        Fx.safe(() -> {
            RestaurantService.Config c = app.restaurant.config();
            List<RestaurantRepo.Order> open = app.restaurant.repo.openOrders();
            // putIfAbsent keeps the first open order listed for each table number, so a second
            // open order on the same table gets no tile; takeaway orders are left out here and
            // each gets its own tile below.
            Map<Integer, RestaurantRepo.Order> byTable = new HashMap<>();
            for (RestaurantRepo.Order o : open) {
                if (!o.isTakeaway()) {
                    byTable.putIfAbsent(o.tableNumber, o);
                }
            }
            tables.getChildren().clear();
            // Tables are numbered 1 to c.tables, and a number missing from byTable yields null and
            // a free tile. Example: with 6 tables and orders on 2 and 5, tiles 2 and 5 show
            // occupied and the other four free.
            for (int t = 1; t <= c.tables; t++) {
                tables.getChildren().add(tile(t, byTable.get(t), c));
            }
            takeaway.getChildren().clear();
            for (RestaurantRepo.Order o : open) {
                if (o.isTakeaway()) {
                    // Takeaway tiles pass 0 as the table number, which goes unused because o is
                    // not null and the heading comes from o.title().
                    takeaway.getChildren().add(tile(0, o, c));
                }
            }
            if (takeaway.getChildren().isEmpty()) {
                takeaway.getChildren().add(new Label("Sin pedidos para llevar"));
            }
            // busy counts distinct table numbers that hold an open dine-in order.
            long busy = byTable.size();
            summary.setText(busy + " de " + c.tables + " mesas ocupadas");
        });
    }

    /**
     * Declares Exception because reading the order items can throw; reload calls it inside
     * Fx.safe.
     */
    private Button tile(int table, RestaurantRepo.Order o, RestaurantService.Config c) throws Exception {
        String head = o != null ? o.title() : "Mesa " + table;
        String body;
        String style;
        if (o == null) {
            body = "Libre";
            style = "table-free";
        } else {
            RestaurantService.Bill b = RestaurantService.bill(
                    app.restaurant.repo.items(o.syncId), c.service, c.servicePercent);
            // Elapsed time is floored to whole minutes and clamped at zero if openedAt is ahead of
            // the clock; an order opened 125000 ms ago shows 2 min.
            long mins = Math.max(0, (System.currentTimeMillis() - o.openedAt) / 60000);
            body = Money.format(b.totalCents) + "\n" + mins + " min"
                    + (o.guests > 0 ? " · " + o.guests + " pers." : "");
            // A requested bill has its own colour; any other status shows as occupied.
            style = o.status == RestaurantRepo.BILL ? "table-bill" : "table-busy";
        }
        Button b = new Button(head + "\n" + body);
        b.getStyleClass().addAll("table-tile", style);
        // Takeaway tiles are wider, 220 against 150, while every tile keeps a height of 110.
        b.setPrefSize(o != null && o.isTakeaway() ? 220 : 150, 110);
        b.setWrapText(true);
        b.setOnAction(e -> {
            if (o != null) {
                OrderDialog.open(app, printer, main, o.syncId);
            } else {
                openTable(table);
            }
            // The map is rebuilt once the dialog call returns, so a changed or newly opened order
            // shows without waiting for the timer.
            reload();
        });
        return b;
    }

    private void openTable(int table) {
        int guests = Fx.askInt("Mesa " + table, "¿Cuántas personas? (0 si no importa)", 2, false);
        // A negative answer is treated as cancel and opens nothing.
        if (guests < 0) {
            return;
        }
        // A one-element array lets the lambda hand back the new order id; the dialog opens only if
        // Fx.safe reports that openTable succeeded.
        String[] id = new String[1];
        if (Fx.safe(() -> id[0] = app.restaurant.openTable(table, guests))) {
            OrderDialog.open(app, printer, main, id[0]);
        }
    }

    private void openTakeaway() {
        String name = Fx.ask("Pedido para llevar", "Nombre del cliente (opcional):", "");
        // null means the prompt was cancelled; an empty name is still accepted because the name is
        // optional.
        if (name == null) {
            return;
        }
        String[] id = new String[1];
        if (Fx.safe(() -> id[0] = app.restaurant.openTakeaway(name))) {
            OrderDialog.open(app, printer, main, id[0]);
        }
        // Reloads here because the toolbar button, unlike a tile, has no reload of its own after
        // opening.
        reload();
    }
}
