package com.velribex.desktop.ui;

import com.example.fredtechsystem.StaffSession;
import com.velribex.desktop.cloud.CloudService;
import com.velribex.desktop.license.DesktopLicense;
import com.velribex.desktop.pos.CashierPrinter;
import com.velribex.desktop.service.AppServices;
import com.velribex.desktop.service.RestaurantService;
import com.velribex.desktop.service.ShiftService;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.image.Image;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.util.Duration;

/**
 * Ventana principal: barra superior, navegación lateral y área de contenido donde se intercambian
 * las vistas (patrón "shell").
 */
public final class MainWindow {

    private final AppServices app;
    private final CashierPrinter printer;

    private final BorderPane root = new BorderPane();
    private final StackPane content = new StackPane();
    private final ToggleGroup nav = new ToggleGroup();
    /**
     * Insertion order matters: it sets both the sidebar order and which entry each Ctrl+number
     * opens.
     */
    private final Map<String, Supplier<View>> factories = new LinkedHashMap<>();
    private final Map<String, View> views = new LinkedHashMap<>();
    private final Map<String, ToggleButton> buttons = new LinkedHashMap<>();

    private final Label businessLabel = new Label();
    private final Label shiftLabel = new Label();
    private final Label clock = new Label();
    private final Label userLabel = new Label();
    private final Button licenseButton = new Button();
    private final Button cloudButton = new Button();
    private final Button updateButton = new Button();
    private boolean updateShown; // avisar solo la primera vez por sesión

    private final Button switchUser = new Button("Cambiar usuario");

    /** Pestañas que solo puede abrir el dueño cuando hay equipo con PIN. */
    private static final Set<String> OWNER_ONLY =
            Set.of("Reportes", "Usuarios", "Configuración");
    private String currentView;

    private final Label status = new Label();
    private Timeline statusTimer;

    private NotesPanel notesPanel;

    public MainWindow(AppServices app) {
        this.app = app;
        this.printer = new CashierPrinter(app.settings);

        factories.put("Caja", () -> new PosView(app, printer, this));
        factories.put("Productos", () -> new ProductsView(app, this));
        factories.put("Inventario", () -> new InventoryView(app, this));
        factories.put("Ventas", () -> new SalesView(app, printer, this));
        factories.put("Proformas", () -> new QuotesView(app, this));
        factories.put("Reportes", () -> new ReportsView(app, this));
        factories.put("Turno y cierre", () -> new CashView(app, printer, this));
        factories.put("Usuarios", () -> new StaffView(app, this));
        factories.put("Configuración", () -> new SettingsView(app, this));
        // Módulos restaurante: solo aparecen si el módulo está activado en Configuración.
        factories.put("Mesas", () -> new TablesView(app, printer, this));
        factories.put("Cocina", () -> new KitchenView(app));

        // sidebar() fills the buttons map, which open() and refreshRestaurant() read. It must run
        // here, before show(), for the pages to get their buttons selected or hidden.
        root.setTop(header());
        root.setLeft(sidebar());
        // Lateral derecho: panel de notas.
        notesPanel = new NotesPanel(app);
        root.setRight(notesPanel.root());
        root.setCenter(content);
        root.setBottom(statusBar());
        content.getStyleClass().add("content");
    }

    public void show(Stage stage) {
        Scene scene = new Scene(root, 1280, 780);
        scene.getStylesheets().add(MainWindow.class.getResource("/com/velribex/desktop/style.css").toExternalForm());

        // Ctrl+1…Ctrl+9 (y ⌘ en Mac) navegan entre las opciones del menú lateral.
        KeyCode[] digits = {KeyCode.DIGIT1, KeyCode.DIGIT2, KeyCode.DIGIT3, KeyCode.DIGIT4,
                KeyCode.DIGIT5, KeyCode.DIGIT6, KeyCode.DIGIT7, KeyCode.DIGIT8, KeyCode.DIGIT9};
        int i = 0;
        // Shortcuts follow the factory registration order and stop at nine, so "Mesas" (10th) and
        // "Cocina" (11th) get none. The sidebar labels are built from the same order and must stay
        // in step with this loop.
        for (String name : factories.keySet()) {
            if (i >= digits.length) break;
            scene.getAccelerators().put(
                    new KeyCodeCombination(digits[i++], KeyCombination.SHORTCUT_DOWN),
                    () -> open(name));
        }

        stage.setTitle("Velribex – Punto de venta");
        try {
            // A missing or unreadable icon is ignored, and the window keeps its default icon.
            stage.getIcons().add(new Image(MainWindow.class.getResourceAsStream("/com/velribex/desktop/icon.png")));
        } catch (Exception e) {
            // icono opcional
        }
        stage.setScene(scene);
        stage.setMinWidth(1024);
        stage.setMinHeight(680);
        // Arranca maximizada, pero se puede redimensionar o cerrar con normalidad.
        stage.setMaximized(true);
        Fx.setOwner(stage);
        // Ctrl+L bloquea la sesión al instante, para dejar el equipo protegido.
        scene.getAccelerators().put(
                new KeyCodeCombination(KeyCode.L, KeyCombination.SHORTCUT_DOWN),
                this::lock);
        stage.show();

        refreshHeader();

        // Con usuarios con PIN creados, arrancamos en la pantalla de acceso.
        if (app.staff.isEnabled()) {
            LockScreen.show(app, app.settings.businessName());
        }
        // This second header refresh picks up any sign-in made on the lock screen. The first one
        // painted the header before it.
        refreshHeader();
        refreshRestaurant();
        // Si el restaurante está activo, la pestaña principal es Mesas; si no, la caja de siempre.
        open(app.restaurant.config().enabled ? "Mesas" : "Caja");
    }

    public void open(String name) {
        // No se entra a lo del dueño sin su PIN.
        if (OWNER_ONLY.contains(name) && !Guard.owner(app, "entrar a " + name)) {
            // El botón ya estaba marcado como elegido; lo re-anclamos a la pantalla en la que seguimos.
            ToggleButton back = currentView != null ? buttons.get(currentView) : null;
            if (back != null) back.setSelected(true);
            return;
        }
        currentView = name;
        // Views are built on first open and then reused, so a view keeps its state between visits
        // and onShow runs on every open. A name with no factory fails here.
        View view = views.computeIfAbsent(name, key -> factories.get(key).get());
        content.getChildren().setAll(view.root());
        ToggleButton button = buttons.get(name);
        if (button != null) button.setSelected(true);
        view.onShow();
    }

    /** Valida la licencia; si ya no se puede usar, abre la ventana de activación. */
    public void checkLicense() {
        // The license pill is repainted both before and after the activation dialog, so it shows
        // the state the dialog left behind.
        refreshLicense();
        if (!app.license.canUse()) {
            LicenseDialog.show(app, true);
        }
        refreshLicense();

        // Revalidación de la licencia en segundo plano; al terminar se vuelve a pintar el estado.
        Thread bg = new Thread(() -> {
            int invoices = 0;
            // If the count query fails, the refresh still runs and reports 0 invoices.
            try { invoices = app.db.queryInt("SELECT COUNT(*) FROM invoices"); } catch (Exception ignored) {}
            app.license.refreshIfDue(false, app.settings.businessName(),
                    app.settings.get("business.ruc", ""), app.settings.get("business.address", ""),
                    invoices);
            Platform.runLater(() -> {
                refreshLicense();
                if (!app.license.canUse()) LicenseDialog.show(app, true);
                refreshLicense();
            });
        }, "velribex-license");
        bg.setDaemon(true);
        bg.start();
    }

    /** Pinta el estado de la nube en el botón de la cabecera. */
    public void refreshCloud() {
        CloudService.Status s = app.cloud.status();
        boolean realtime = app.cloud.isConnected();
        cloudButton.setText(CloudDialog.shortText(s, realtime));
        cloudButton.getStyleClass().setAll("button", "license-pill",
                CloudDialog.styleOf(s, realtime));
    }

    /**
     * Muestra/oculta los módulos de mesas y cocina según la configuración del restaurante.
     */
    public void refreshRestaurant() {
        RestaurantService.Config cfg = app.restaurant.config();
        ToggleButton tables = buttons.get("Mesas");
        ToggleButton kitchen = buttons.get("Cocina");
        // Clearing managed as well as visible stops a hidden button from leaving a gap in the
        // sidebar.
        if (tables != null) { tables.setVisible(cfg.enabled); tables.setManaged(cfg.enabled); }
        if (kitchen != null) {
            // Kitchen needs both the restaurant module and the kitchen option to be on.
            boolean show = cfg.enabled && cfg.kitchen;
            kitchen.setVisible(show);
            kitchen.setManaged(show);
        }
    }

    /**
     * Se fusionaron cambios de la nube (edición desde el celular / otro equipo): recarga los
     * paneles en vivo.
     */
    private void remoteDataChanged() {
        refreshRestaurant();
        if (notesPanel != null) notesPanel.reload();
        // El dueño y los cajeros pudieron cambiar desde el celular.
        Fx.safe(() -> app.staff.refreshEnabled());
        refreshHeader();
        // Only a non-POS current view is reloaded on remote changes. "Caja" is never re-shown from
        // here.
        if (currentView != null && !"Caja".equals(currentView)) {
            View v = views.get(currentView);
            if (v != null) v.onShow();
        }
    }

    /** Muestra el botón "⬆ Actualizar" y, si la nueva versión es importante, abre el aviso una vez. */
    public void refreshUpdate() {
        DesktopLicense.Update u = app.license.update();
        updateButton.setVisible(u != null);
        updateButton.setManaged(u != null);
        if (u == null) return;
        updateButton.setText("⬆ Actualizar a " + u.version);
        // Only a mandatory update opens the notice automatically, and only once per window. The
        // header button can reopen it at any time.
        if (u.mandatory && !updateShown) {
            updateShown = true;
            showUpdate(u);
        }
    }

    /** Aviso simple con botón de descarga del instalador. */
    private void showUpdate(DesktopLicense.Update u) {
        Alert a = new Alert(Alert.AlertType.INFORMATION);
        a.initOwner(Fx.ownerWindow());
        a.setTitle("Actualización de Velribex");
        a.setHeaderText("Hay una versión nueva: Velribex " + u.version
                + (u.mandatory ? " (importante)" : ""));
        Label body = new Label(
                (u.notes.isEmpty() ? "" : u.notes + "\n\n")
                + "Tienes la versión " + DesktopLicense.VERSION + ".\n"
                + "1. Presiona «Descargar» y abre el archivo Velribex-Setup.exe.\n"
                + "2. Sigue los pasos: tus productos, ventas y configuración se conservan.");
        body.setWrapText(true);
        body.setMaxWidth(520);
        a.getDialogPane().setContent(body);
        ButtonType dl = new ButtonType("Descargar", ButtonBar.ButtonData.OK_DONE);
        ButtonType later = new ButtonType("Más tarde", ButtonBar.ButtonData.CANCEL_CLOSE);
        a.getButtonTypes().setAll(dl, later);
        // Closing the dialog without choosing counts as "Más tarde", so nothing is opened.
        if (a.showAndWait().orElse(later) == dl) LicenseDialog.browse(u.url);
    }

    /** Pinta el estado de la licencia en el botón de la cabecera. */
    public void refreshLicense() {
        refreshUpdate();
        var s = app.license.status();
        licenseButton.setText(s.shortText());
        // setAll replaces the whole class list, so the previous state class never lingers. The
        // mapping is ACTIVE → ok, usable but not active → trial, otherwise bad.
        licenseButton.getStyleClass().setAll("button", "license-pill",
                s.state == DesktopLicense.State.ACTIVE ? "ok"
                        : (s.canUse() ? "trial" : "bad"));
    }

    // ===== Sesión por PIN =====

    /** Bloquea la sesión: vuelve a la pantalla de PIN y luego refresca la vista actual. */
    public void lock() {
        // Sin usuarios con PIN no hay nada que bloquear.
        if (!app.staff.isEnabled()) {
            Fx.info("Para usar PIN crea los usuarios en la pantalla Usuarios.");
            return;
        }
        app.staff.logout();
        // The header is repainted both before and after the lock screen, so it first shows the
        // user as logged out and then shows whoever signs back in.
        refreshHeader();
        LockScreen.show(app, app.settings.businessName());
        refreshHeader();
        // Las pestañas de dueño que estuviera viendo ya no son accesibles: vuelve a Caja.
        if (currentView != null && OWNER_ONLY.contains(currentView)) open("Caja");
        else if (currentView != null) views.get(currentView).onShow();
    }

    public void refreshHeader() {
        businessLabel.setText(app.settings.businessName());
        StaffSession.Actor a = StaffSession.current();
        boolean use = app.staff.isEnabled();
        // The label stays empty when PIN use is off or nobody is signed in.
        userLabel.setText(use && a != null ? a.name + " · " + StaffSession.roleLabel(a.role) : "");
        userLabel.setVisible(use);
        switchUser.setVisible(use);
        switchUser.setManaged(use);
        // Pill del turno según esté abierto o cerrado.
        Fx.safe(() -> {
            ShiftService.Shift shift = app.shifts.current();
            if (shift == null) {
                shiftLabel.setText("Caja cerrada");
                shiftLabel.getStyleClass().setAll("shift-pill", "closed");
            } else {
                shiftLabel.setText("Turno abierto desde " + Fx.time(shift.openedAt));
                shiftLabel.getStyleClass().setAll("shift-pill", "open");
            }
        });
    }

    /** Mensaje breve en la barra de estado; se borra solo tras unos segundos. */
    public void status(String text) {
        status.setText(text);
        // The previous timer is stopped so it cannot clear a newer message early. Each message
        // gets its own full 8 s.
        if (statusTimer != null) statusTimer.stop();
        statusTimer = new Timeline(new KeyFrame(Duration.seconds(8), e -> status.setText("")));
        statusTimer.play();
    }

    // ===== Cabecera =====

    private HBox header() {
        Label logo = new Label("Velribex");
        logo.getStyleClass().add("logo");
        businessLabel.getStyleClass().add("business");

        updateClock();
        // The clock ticks every 20 s, so the shown time can lag by up to that much.
        Timeline tick = new Timeline(new KeyFrame(Duration.seconds(20), e -> updateClock()));
        tick.setCycleCount(Timeline.INDEFINITE);
        tick.play();
        clock.getStyleClass().add("clock");

        userLabel.getStyleClass().add("user-label");

        switchUser.getStyleClass().add("header-button");
        switchUser.setFocusTraversable(false);
        switchUser.setOnAction(e -> lock());

        licenseButton.setFocusTraversable(false);
        licenseButton.setOnAction(e -> {
            LicenseDialog.show(app, false);
            refreshLicense();
        });

        // Botón de actualización: oculto hasta que se anuncia una versión nueva.
        updateButton.setFocusTraversable(false);
        // setAll drops any default classes so the pill styling alone applies.
        updateButton.getStyleClass().setAll("button", "license-pill", "update");
        updateButton.setVisible(false);
        updateButton.setManaged(false);
        updateButton.setOnAction(e -> {
            DesktopLicense.Update u = app.license.update();
            if (u != null) showUpdate(u);
        });

        // Respaldo en la nube del negocio. Solo lo configura el dueño.
        cloudButton.setFocusTraversable(false);
        cloudButton.setOnAction(e -> {
            if (!Guard.owner(app, "configurar la nube")) return;
            CloudDialog.show(app);
            refreshCloud();
        });
        // Listener callbacks are wrapped in Platform.runLater, so the refresh runs on the FX
        // thread whichever thread the listener fires on.
        app.cloud.addListener(s -> Platform.runLater(this::refreshCloud));
        // Se fusionaron cambios del celular/otro equipo: recargar paneles en vivo.
        app.cloud.addDataListener(() -> Platform.runLater(this::remoteDataChanged));
        refreshCloud();

        HBox header = new HBox(16, logo, businessLabel, Fx.spacer(), updateButton, cloudButton,
                licenseButton, userLabel, switchUser, shiftLabel, clock);
        header.setAlignment(Pos.CENTER_LEFT);
        header.getStyleClass().add("header");
        return header;
    }

    private void updateClock() {
        clock.setText(Fx.dateTime(System.currentTimeMillis()));
    }

    // ===== Navegación lateral =====

    private VBox sidebar() {
        VBox box = new VBox(4);
        box.getStyleClass().add("sidebar");

        // Numbering starts at 1 to match the DIGIT1…DIGIT9 accelerators bound in show(). Past nine
        // the label is left empty because no shortcut exists.
        int i = 1;
        for (String name : factories.keySet()) {
            ToggleButton button = new ToggleButton(name);
            button.setToggleGroup(nav);
            button.setMaxWidth(Double.MAX_VALUE);
            button.getStyleClass().add("nav-button");
            // El botón seleccionado no se puede desmarcar (como una pestaña).
            button.setOnAction(e -> {
                // A ToggleButton in a group can be unselected by clicking it again. Forcing it
                // back makes it behave like a tab.
                if (!button.isSelected()) button.setSelected(true);
                open(name);
            });
            // Atajo Ctrl+número a la derecha.
            Label key = new Label(i <= 9 ? "Ctrl+" + i : "");
            i++;
            key.getStyleClass().add("nav-key");
            button.setGraphic(key);
            button.setContentDisplay(ContentDisplay.RIGHT);
            button.setGraphicTextGap(12);
            buttons.put(name, button);
            box.getChildren().add(button);
        }

        // Empuja la versión al fondo del menú lateral.
        Region grow = new Region();
        VBox.setVgrow(grow, Priority.ALWAYS);
        Label version = new Label("Velribex para Windows " + DesktopLicense.VERSION);
        version.getStyleClass().add("version");
        // The growing region takes all spare height, which keeps the version label at the bottom.
        box.getChildren().addAll(grow, version);

        box.setPadding(new Insets(14, 10, 14, 10));
        return box;
    }

    // ===== Barra de estado =====

    private HBox statusBar() {
        status.getStyleClass().add("status-text");
        Label hint = new Label("Caja: F2 buscar · F4 cantidad · F6 descuento · F8 gaveta · F12 cobrar · Esc cancelar");
        hint.getStyleClass().add("status-hint");
        HBox bar = new HBox(12, status, Fx.spacer(), hint);
        bar.setAlignment(Pos.CENTER_LEFT);
        bar.getStyleClass().add("status-bar");
        return bar;
    }
}
