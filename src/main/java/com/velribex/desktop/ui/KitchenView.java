/*
 * Shows kitchen orders as cards, one per order, built from the pending kitchen items. The cards
 * refresh on show and every 5 seconds while the view is in a scene. reload groups items by order
 * sync id and looks up each order, and card colours each card by how long its earliest sent item
 * has waited compared with the configured late threshold. The card buttons mark an order ready, or
 * ready and delivered, through the restaurant service and then reload.
 */
package com.velribex.desktop.ui;

import com.velribex.desktop.db.RestaurantRepo;
import com.velribex.desktop.service.AppServices;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javafx.animation.Animation;
import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.geometry.Insets;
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

/**
 * Pantalla de cocina: las comandas pendientes agrupadas por pedido,
 * coloreadas por antigüedad (enviado, listo para servir o atrasado).
 *
 * <p>Se refresca cada 5 segundos mientras está en pantalla.</p>
 */
public final class KitchenView implements View {

    private final AppServices app;
    private final VBox root = new VBox(14);
    private final FlowPane cards = new FlowPane(14, 14);
    private final Label summary = new Label();

    public KitchenView(AppServices app) {
        this.app = app;
        HBox top = new HBox(16, Fx.title("Cocina"), summary);
        top.setAlignment(Pos.CENTER_LEFT);
        ScrollPane sp = new ScrollPane(cards);
        sp.setFitToWidth(true);
        VBox.setVgrow(sp, Priority.ALWAYS);
        root.getChildren().addAll(top, sp);
        root.getStyleClass().add("page");

        // The timeline is started once here and never stopped. Each tick reloads only while the
        // root is attached to a scene, so a view that is not shown runs no queries; keyframe
        // handlers run on the JavaFX application thread, so they may update nodes.
        Timeline timer = new Timeline(
                new KeyFrame(Duration.seconds(5), e -> {
                    if (root.getScene() != null) reload();
                }));
        timer.setCycleCount(Animation.INDEFINITE);
        timer.play();
    }

    @Override public Node root() { return root; }

    @Override public void onShow() { reload(); }

    private void reload() {
        Fx.safe(() -> {
            int late = app.restaurant.config().lateMinutes;
            // Agrupado por pedido: una tarjeta por comanda, con sus renglones.
            Map<String, List<RestaurantRepo.Item>> byOrder = new LinkedHashMap<>();
            for (RestaurantRepo.Item it : app.restaurant.repo.kitchenItems()) {
                byOrder.computeIfAbsent(it.orderSyncId, k -> new ArrayList<>()).add(it);
            }
            // All cards are rebuilt from scratch on every reload.
            cards.getChildren().clear();
            for (Map.Entry<String, List<RestaurantRepo.Item>> e : byOrder.entrySet()) {
                RestaurantRepo.Order o = app.restaurant.repo.bySyncId(e.getKey());
                // Items whose order cannot be found get no card.
                if (o == null) continue;
                cards.getChildren().add(card(o, e.getValue(), late));
            }
            summary.setText(byOrder.isEmpty() ? "Sin pedidos pendientes"
                    : byOrder.size() + " pedidos");
        });
    }

    private VBox card(RestaurantRepo.Order o, List<RestaurantRepo.Item> items, int lateMin) {
        // Antigüedad desde el primer renglón enviado a cocina.
        long first = Long.MAX_VALUE;
        boolean anySent = false;
        for (RestaurantRepo.Item it : items) {
            // Only items still in the sent state count; the earliest sentAt among them sets the
            // wait.
            if (it.kitchenStatus == RestaurantRepo.K_SENT) {
                anySent = true;
                first = Math.min(first, it.sentAt);
            }
        }
        // Integer division floors to whole minutes, so 450000 ms elapsed shows 7 min. Math.max
        // keeps a sentAt later than the local clock from showing a negative wait.
        long mins = anySent ? Math.max(0L, (System.currentTimeMillis() - first) / 60_000L) : 0L;

        Label title = new Label(o.title());
        title.getStyleClass().add("total-medium");
        // When no item is still sent, the card reads as ready.
        Label time = new Label(anySent ? mins + " min esperando" : "Listo para servir");
        VBox box = new VBox(8, title, time);

        for (RestaurantRepo.Item it : items) {
            Label l = new Label(it.quantity + " × " + it.fullName()
                    + (it.kitchenStatus == RestaurantRepo.K_READY ? "  ✔" : ""));
            l.setWrapText(true);
            l.setStyle("-fx-font-size: 16px; -fx-font-weight: bold;");
            box.getChildren().add(l);
            if (it.note != null && !it.note.isBlank()) {
                Label n = new Label("   » " + it.note);
                n.setStyle("-fx-text-fill: #B45309; -fx-font-weight: bold;");
                box.getChildren().add(n);
            }
        }

        Button ready = ProductsView.primary("Listo", e -> {
            if (Fx.safe(() -> app.restaurant.markReady(o.syncId))) reload();
        });
        Button served = new Button("Servido");
        served.setOnAction(e -> {
            // Ready is marked first and delivered second, within one Fx.safe call; the view
            // reloads only when that call reports success.
            if (Fx.safe(() -> {
                app.restaurant.markReady(o.syncId);
                app.restaurant.markDelivered(o.syncId);
            })) reload();
        });
        // Nada que marcar listo si ningún renglón está enviado a cocina.
        ready.setDisable(!anySent);
        box.getChildren().add(new HBox(8, ready, served));

        box.setPadding(new Insets(14));
        box.setPrefWidth(300);
        // Late applies once the wait reaches the threshold exactly: with lateMin 15, a 15-minute
        // wait gives kitchen-late and 14 gives kitchen-sent, while a card with no sent items gets
        // kitchen-ready.
        box.getStyleClass().addAll("kitchen-card", anySent && mins >= lateMin ? "kitchen-late"
                : anySent ? "kitchen-sent" : "kitchen-ready");
        return box;
    }
}
