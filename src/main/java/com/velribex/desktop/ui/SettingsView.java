/*
 * Builds one scrollable settings page and moves values between its controls and the stored
 * configuration. The constructor lays out the controls once through build(). Each onShow runs
 * load(), which fills them from app.settings, the backup service, the restaurant config and the
 * SRI config. save() writes everything back in one pass. The test print, drawer, send-pending and
 * backup buttons all call save() first and go on only if it returns true. Work that can finish off
 * the JavaFX thread (printer errors, the SRI send, the backup thread) reports back through
 * Platform.runLater.
 */
package com.velribex.desktop.ui;

import com.example.fredtechsystem.database.InvoiceEntity;
import com.example.fredtechsystem.sri.P12Signature;
import com.example.fredtechsystem.sri.SriConfig;
import com.velribex.desktop.db.Db;
import com.velribex.desktop.db.Settings;
import com.velribex.desktop.pos.CashierPrinter;
import com.velribex.desktop.pos.EscPos;
import com.velribex.desktop.pos.RawPrinter;
import com.velribex.desktop.pos.TestTicket;
import com.velribex.desktop.ride.RideService;
import com.velribex.desktop.service.AppServices;
import com.velribex.desktop.service.RestaurantService;
import com.velribex.desktop.service.UserException;

import java.io.File;
import java.util.Date;
import java.util.List;

import javafx.application.Platform;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Spinner;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;

/**
 * Everything the shop can tune, in one scrollable page: the business data
 * printed on tickets, the thermal printer (with a test-print button), the
 * cash-drawer options, electronic invoicing, restaurant mode and backups.
 */
public final class SettingsView implements View {

	/**
	 * Holds the shared services this page reads and writes: settings, backup, restaurant config,
	 * SRI config and store, and the invoice counts.
	 */
	private final AppServices app;
	/**
	 * Used for status-bar messages, and after a save to refresh the restaurant part and the
	 * header.
	 */
	private final MainWindow main;
	/**
	 * build() gives this a single VBox of cards, fitted to the pane's width.
	 */
	private final ScrollPane root = new ScrollPane();

	// ---- business ------------------------------------------------------
	private final TextField name = new TextField();
	private final TextField ruc = new TextField();
	private final TextField address = new TextField();
	private final TextField phone = new TextField();
	private final TextArea footer = new TextArea();
	/**
	 * Saved under Settings.IVA_EXEMPT; save() then calls app.applyTaxRegime so the change takes
	 * effect.
	 */
	private final CheckBox ivaExempt = new CheckBox("RIMPE Negocio Popular (no cobro IVA)");
	// ---- printer -------------------------------------------------------
	private final ComboBox<String> printer = new ComboBox<>();
	/**
	 * These four combos hold the full value set of their enum, filled in build(); save() stores
	 * each selection by its enum name().
	 */
	private final ComboBox<EscPos.Paper> paper = new ComboBox<>();
	private final ComboBox<RawPrinter.Method> method = new ComboBox<>();
	private final ComboBox<EscPos.CodePage> codePage = new ComboBox<>();
	private final ComboBox<EscPos.DrawerPin> drawerPin = new ComboBox<>();
	/**
	 * Written by loadPrinters (no printers found), testPrint (sending) and printError (messages
	 * from the printer code).
	 */
	private final Label printStatus = new Label();
	// ---- SRI -----------------------------------------------------------
	private final CheckBox sriEnabled = new CheckBox("Emitir facturas electrónicas autorizadas por el SRI");
	/**
	 * Index 0 means the test environment and index 1 production; load() and save() map between the
	 * index and the SriConfig constants.
	 */
	private final ComboBox<String> sriEnv = new ComboBox<>();
	private final TextField sriRuc = new TextField();
	private final TextField sriRazon = new TextField();
	private final TextField sriComercial = new TextField();
	private final TextField sriMatriz = new TextField();
	private final TextField sriEstabDir = new TextField();
	/**
	 * sriEstab and sriPtoEmi are stored trimmed, as typed; their prompts show the three-digit form
	 * 001.
	 */
	private final TextField sriEstab = new TextField();
	private final TextField sriPtoEmi = new TextField();
	private final CheckBox sriContabilidad = new CheckBox("Obligado a llevar contabilidad");
	// ---- backups -------------------------------------------------------
	private final TextField backupDir = new TextField();
	/**
	 * Range 1 to 365, starting at 15 until load() puts in app.backup.keep().
	 */
	private final Spinner<Integer> backupKeep = new Spinner<>(1, 365, 15);
	private final CheckBox backupAuto = new CheckBox("Respaldar solo (una vez al día y al cerrar Velribex)");
	private final Label backupStatus = new Label();
	// ---- restaurante ---------------------------------------------------
	private final CheckBox restEnabled = new CheckBox("Activar modo restaurante (mesas, cocina y cuenta dividida)");
	/**
	 * Table count from 0 to 99; load() replaces the default of 10 with the stored restaurant
	 * config.
	 */
	private final Spinner<Integer> restTables = new Spinner<>(0, 99, 10);
	private final CheckBox restTakeaway = new CheckBox("Pedidos para llevar");
	private final CheckBox restService = new CheckBox("Cobrar servicio");
	/**
	 * Service charge percent, limited by the spinner to 0 to 30.
	 */
	private final Spinner<Integer> restServicePct = new Spinner<>(0, 30, 10);
	private final CheckBox restSplit = new CheckBox("Permitir dividir la cuenta en partes iguales");
	private final CheckBox restKitchen = new CheckBox("Usar pantalla de cocina (si no, los platos pasan directo a servidos)");
	/**
	 * Minutes, from 1 to 240, after which an order counts as late.
	 */
	private final Spinner<Integer> restLate = new Spinner<>(1, 240, 15);
	/**
	 * Kept in Settings.CONFIRM_FINAL_CONSUMER rather than in SriConfig, and on by default in
	 * load().
	 */
	private final CheckBox sriConfirmCf = new CheckBox("Preguntar antes de facturar a consumidor final (no se puede anular)");
	private final TextField sriEspecial = new TextField();
	private final TextField sriRetencion = new TextField();
	/**
	 * The item index is stored as SriConfig.regime, so the item order in build() must match the
	 * stored values 0 to 2.
	 */
	private final ComboBox<String> sriRegime = new ComboBox<>();
	/**
	 * save() parses this as an integer and raises anything below 1 to 1.
	 */
	private final TextField sriStart = new TextField();
	/**
	 * firmaStatus and sriProblems are both written only by refreshSriStatus.
	 */
	private final Label firmaStatus = new Label();
	private final Label sriProblems = new Label();
	// ---- sales ---------------------------------------------------------
	private final CheckBox autoPrint = new CheckBox("Imprimir el ticket al cobrar");
	private final CheckBox drawerOnCash = new CheckBox("Abrir la gaveta al cobrar en efectivo");
	/**
	 * Parsed as an integer on save; negative values are stored as 0, and load() shows 5 when
	 * nothing is stored.
	 */
	private final TextField lowStock = new TextField();

	/**
	 * Builds the controls once and fills none of them; values arrive through onShow.
	 */
	public SettingsView(AppServices app, MainWindow main) {
		this.app = app;
		this.main = main;
		build();
	}

	@Override
	public Node root() {
		return root;
	}

	@Override
	public void onShow() {
		// Reloads every time the page is shown, so unsaved edits are replaced by the stored
		// values.
		load();
	}

	/**
	 * Creates the cards and wires the button handlers; it reads no stored values, which is left to
	 * load().
	 */
	private void build() {
		GridPane business = Fx.form();
		footer.setPrefRowCount(2);
		footer.setPromptText("¡Gracias por su compra!");
		// Business rows 0 to 5 hold the data that is printed on tickets.
		Fx.row(business, 0, "Nombre del negocio", name);
		Fx.row(business, 1, "RUC", ruc);
		Fx.row(business, 2, "Dirección", address);
		Fx.row(business, 3, "Teléfono", phone);
		Fx.row(business, 4, "Pie del ticket", footer);
		Fx.row(business, 5, "", ivaExempt);

		// printer
		paper.getItems().setAll(EscPos.Paper.values());
		method.getItems().setAll(RawPrinter.Method.values());
		codePage.getItems().setAll(EscPos.CodePage.values());
		drawerPin.getItems().setAll(EscPos.DrawerPin.values());
		// Re-scans the installed printers; loadPrinters keeps the saved printer selected if it is
		// still installed.
		Button refresh = new Button("Actualizar lista");
		refresh.setOnAction(e -> loadPrinters());
		HBox printerRow = new HBox(8, printer, refresh);
		HBox.setHgrow(printer, Priority.ALWAYS);
		printer.setMaxWidth(Double.MAX_VALUE);
		// Lets the enum combos stretch to the form column, so they line up with the printer row.
		for (ComboBox<?> c : List.of(paper, method, codePage, drawerPin)) {
			c.setMaxWidth(Double.MAX_VALUE);
		}
		GridPane printing = Fx.form();
		Fx.row(printing, 0, "Impresora", printerRow);
		Fx.row(printing, 1, "Papel", paper);
		Fx.row(printing, 2, "Método de envío", method);
		Fx.row(printing, 3, "Tildes y ñ (ESC/POS)", codePage);
		Fx.row(printing, 4, "Gaveta", drawerPin);

		Label methodHint = new Label(
				"\"Driver de Windows\" funciona con cualquier impresora. Las impresoras de caja (Epson, Xprinter, 3nStar…) van mejor con \"Windows – RAW\", que además abre la gaveta.");
		methodHint.setWrapText(true);
		methodHint.getStyleClass().add("hint");

		// Saves first because the test ticket uses a CashierPrinter built from app.settings; if
		// the save fails, nothing is printed.
		Button test = new Button("Imprimir ticket de prueba");
		test.setOnAction(e -> {
			if (save()) {
				testPrint();
			}
		});
		Button drawer = new Button("Probar gaveta");
		drawer.setOnAction(e -> {
			if (save()) {
				// A new CashierPrinter is made after the save so it sees the on-screen choices;
				// its errors go to printError, which is safe to call from any thread.
				new CashierPrinter(app.settings).openDrawer(this::printError);
			}
		});
		printStatus.setWrapText(true);
		printStatus.getStyleClass().add("hint");

		// ---- sri -------------------------------------------------------
		sriEnv.getItems().setAll("Pruebas", "Producción (facturas reales)");
		// Item order sets the stored regime index: 0 general, 1 Emprendedor, 2 Negocio Popular.
		sriRegime.getItems().setAll("Régimen general", "RIMPE Emprendedor", "RIMPE Negocio Popular");
		sriEstab.setPrefColumnCount(4);
		sriPtoEmi.setPrefColumnCount(4);
		sriEstab.setPromptText("001");
		sriPtoEmi.setPromptText("001");
		sriEspecial.setPromptText("Solo si eres contribuyente especial");
		sriRetencion.setPromptText("Solo si eres agente de retención");
		sriStart.setPromptText("1");
		sriStart.setPrefColumnCount(8);
		sriEnv.setMaxWidth(Double.MAX_VALUE);
		sriRegime.setMaxWidth(Double.MAX_VALUE);
		GridPane sri = Fx.form();
		// A running row counter, so SRI rows can be inserted or reordered without renumbering.
		int r = 0;
		Fx.row(sri, r++, "", sriEnabled);
		Fx.row(sri, r++, "Ambiente", sriEnv);
		Fx.row(sri, r++, "RUC", sriRuc);
		Fx.row(sri, r++, "Razón social", sriRazon);
		Fx.row(sri, r++, "Nombre comercial", sriComercial);
		Fx.row(sri, r++, "Dirección matriz", sriMatriz);
		Fx.row(sri, r++, "Dir. establecimiento", sriEstabDir);
		Fx.row(sri, r++, "Establecimiento / punto",
				new HBox(8, sriEstab, new Label("-"), sriPtoEmi,
						hint("Usa un punto de emisión distinto al del celular (ej. 002) para que no se repitan números.")));
		Fx.row(sri, r++, "Régimen", sriRegime);
		Fx.row(sri, r++, "", sriContabilidad);
		Fx.row(sri, r++, "", sriConfirmCf);
		Button mailCfg = new Button("Correo para enviar facturas…");
		// Opens its own mail configuration dialog; the fields there are not part of save().
		mailCfg.setOnAction(e -> MailDialog.configure(app));
		Fx.row(sri, r++, "", mailCfg);
		Fx.row(sri, r++, "Contribuyente especial", sriEspecial);
		Fx.row(sri, r++, "Agente de retención", sriRetencion);
		Fx.row(sri, r++, "Secuencial inicial",
				new HBox(8, sriStart, hint("Si ya emitiste facturas con otro sistema en este punto, pon el siguiente número.")));

		Button loadFirma = new Button("Cargar firma electrónica (.p12)");
		loadFirma.setOnAction(e -> loadFirma());
		firmaStatus.setWrapText(true);
		sriProblems.setWrapText(true);
		sriProblems.getStyleClass().add("hint");
		Button sendPending = new Button("Enviar pendientes al SRI");
		// Saves before sending so the SRI service uses the current config. kick's callback is
		// wrapped in Platform.runLater before it touches any labels, and the "sending" status is
		// set as soon as kick returns.
		sendPending.setOnAction(e -> {
			if (!save()) {
				return;
			}
			app.sri.kick(() -> Platform.runLater(() -> {
				refreshSriStatus();
				main.status("Envío al SRI terminado. Revisa el estado en Ventas.");
			}));
			main.status("Enviando facturas pendientes al SRI…");
		});

		// ---- sales -----------------------------------------------------
		GridPane options = Fx.form();
		lowStock.setPrefColumnCount(6);
		Fx.row(options, 0, "", autoPrint);
		Fx.row(options, 1, "", drawerOnCash);
		Fx.row(options, 2, "Stock mínimo general", lowStock);

		// ---- restaurante -----------------------------------------------
		GridPane rest = Fx.form();
		// Row counter for the restaurant form, used the same way as r above.
		int rr = 0;
		Fx.row(rest, rr++, "", restEnabled);
		Fx.row(rest, rr++, "Número de mesas", restTables);
		Fx.row(rest, rr++, "", restTakeaway);
		Fx.row(rest, rr++, "", new HBox(8, restService, restServicePct, new Label("%")));
		Fx.row(rest, rr++, "", restSplit);
		Fx.row(rest, rr++, "", restKitchen);
		Fx.row(rest, rr++, "Pedido atrasado después de", new HBox(8, restLate, new Label("minutos")));
		Label restHint = hint("Si tu negocio está conectado a la nube, esta configuración la manda el celular del dueño.");

		// ---- backups ---------------------------------------------------
		GridPane bk = Fx.form();
		backupDir.setPrefColumnCount(30);
		Button pickDir = new Button("Elegir carpeta…");
		// Choosing a folder only fills the text field; it is stored when save() runs.
		pickDir.setOnAction(e -> {
			DirectoryChooser dc = new DirectoryChooser();
			dc.setTitle("Carpeta para los respaldos (puede ser una USB o Google Drive)");
			File cur = new File(backupDir.getText());
			// The dialog starts in the typed folder only if that folder exists; otherwise it opens
			// at its own default location.
			if (cur.isDirectory()) {
				dc.setInitialDirectory(cur);
			}
			File d = dc.showDialog(Fx.ownerWindow());
			if (d != null) {
				backupDir.setText(d.getAbsolutePath());
			}
		});
		Fx.row(bk, 0, "Carpeta", new HBox(8, backupDir, pickDir));
		Fx.row(bk, 1, "Guardar las últimas", new HBox(8, backupKeep, new Label("copias")));
		Fx.row(bk, 2, "", backupAuto);
		Button backupNow = new Button("Respaldar ahora");
		backupNow.setOnAction(e -> backupNow());
		Button restore = new Button("Restaurar un respaldo…");
		restore.setOnAction(e -> restore());
		Button openDir = new Button("Abrir carpeta");
		// Creates the backup folder first, since it may not exist yet. Fx.safe wraps both the
		// creation and the open.
		openDir.setOnAction(e -> Fx.safe(() -> {
			File d = app.backup.folder();
			d.mkdirs();
			RideService.open(d);
		}));
		backupStatus.setWrapText(true);
		Label bkHint = hint("Consejo: elige la carpeta de Google Drive (G:\\Mi unidad) o una USB para que la copia quede fuera de la computadora.");

		// The only button whose sole job is saving; it shows a status message on success.
		Button save = ProductsView.primary("Guardar configuración", e -> {
			if (save()) {
				main.status("Configuración guardada.");
			}
		});
		// Shows the path of the database file from Db.defaultFile().
		Label dataPath = new Label("Base de datos: " + Db.defaultFile().getAbsolutePath()
				+ "\nCópiala para tener un respaldo.");
		dataPath.getStyleClass().add("hint");

		// Cards in page order. The last child is the save row; the line below aligns it by taking
		// the child at the last index.
		VBox content = new VBox(16,
				Fx.title("Configuración"),
				Fx.card("Negocio (aparece en el ticket)", business),
				Fx.card("Impresora térmica y gaveta", printing, methodHint,
						new HBox(8, test, drawer), printStatus),
				Fx.card("Facturación electrónica (SRI)", sri,
						new HBox(8, loadFirma, sendPending),
						firmaStatus, sriProblems),
				Fx.card("Caja", options),
				Fx.card("Restaurante", rest, restHint),
				Fx.card("Respaldos", bk,
						new HBox(8, backupNow, restore, openDir), backupStatus, bkHint),
				new HBox(12, save, dataPath));
		((HBox) content.getChildren().get(content.getChildren().size() - 1)).setAlignment(Pos.CENTER_LEFT);

		// Caps the content at 860 pixels, while fitToWidth lets the scroll pane size it up to that
		// width.
		content.setMaxWidth(860);
		root.setContent(content);
		root.setFitToWidth(true);
		root.getStyleClass().add("plain-scroll");
	}

	/**
	 * Fills every control from storage: business and ticket data, backup, restaurant, printer,
	 * SRI, then the cash-desk options.
	 */
	private void load() {
		Settings s = app.settings;
		name.setText(s.get(Settings.BUSINESS_NAME, ""));
		ruc.setText(s.get(Settings.BUSINESS_RUC, ""));
		address.setText(s.get(Settings.BUSINESS_ADDRESS, ""));
		phone.setText(s.get(Settings.BUSINESS_PHONE, ""));
		footer.setText(s.get(Settings.TICKET_FOOTER, "¡Gracias por su compra!"));
		ivaExempt.setSelected(s.getBool(Settings.IVA_EXEMPT, false));
		// Backup values come from app.backup, not from the settings keys.
		backupDir.setText(app.backup.folder().getAbsolutePath());
		backupKeep.getValueFactory().setValue(app.backup.keep());
		backupAuto.setSelected(app.backup.auto());
		refreshBackupStatus();
		RestaurantService.Config rc = app.restaurant.config();
		restEnabled.setSelected(rc.enabled);
		restTables.getValueFactory().setValue(rc.tables);
		restTakeaway.setSelected(rc.takeaway);
		restService.setSelected(rc.service);
		restServicePct.getValueFactory().setValue(rc.servicePercent);
		restSplit.setSelected(rc.split);
		restKitchen.setSelected(rc.kitchen);
		restLate.getValueFactory().setValue(rc.lateMinutes);
		// A CashierPrinter built from the settings supplies the stored paper, method, code page
		// and drawer pin.
		CashierPrinter cp = new CashierPrinter(s);
		// Runs before the other printer combos are set, so the printer list and its selection are
		// in place first.
		loadPrinters();
		paper.setValue(cp.paper());
		method.setValue(cp.method());
		codePage.setValue(cp.codePage());
		drawerPin.setValue(cp.drawerPin());
		// The same SriConfig object returned by app.sri.config() is later changed in place by
		// save().
		SriConfig c = app.sri.config();
		sriEnabled.setSelected(c.enabled);
		// Production selects the production entry (index 1). Any other environment shows tests.
		sriEnv.getSelectionModel().select(c.environment == SriConfig.ENV_PRODUCTION ? 1 : 0);
		sriRuc.setText(c.ruc);
		sriRazon.setText(c.razonSocial);
		sriComercial.setText(c.nombreComercial);
		sriMatriz.setText(c.dirMatriz);
		sriEstabDir.setText(c.dirEstablecimiento);
		sriEstab.setText(c.estab);
		sriPtoEmi.setText(c.ptoEmi);
		sriContabilidad.setSelected(c.obligadoContabilidad);
		sriConfirmCf.setSelected(app.settings.getBool(Settings.CONFIRM_FINAL_CONSUMER, true));
		sriEspecial.setText(c.contribuyenteEspecial);
		sriRetencion.setText(c.agenteRetencion);
		// Selects the regime by index, matching the item order set in build().
		sriRegime.getSelectionModel().select(c.regime);
		// The starting sequential number is shown as text and parsed back in save().
		sriStart.setText(String.valueOf(c.startSequential));
		// Refreshes the signature and invoice-count labels after the SRI fields are filled.
		refreshSriStatus();
		// Auto print and drawer-on-cash default to on when nothing is stored.
		autoPrint.setSelected(s.getBool(Settings.AUTO_PRINT, true));
		drawerOnCash.setSelected(s.getBool(Settings.DRAWER_ON_CASH, true));
		lowStock.setText(String.valueOf(s.getInt(Settings.LOW_STOCK_DEFAULT, 5)));
	}

	/**
	 * Chooses the printer in three cases. A saved name that is still installed is selected. With
	 * nothing saved, the Windows default printer is used if there is one. A saved name that is no
	 * longer installed leaves the combo's current value untouched.
	 */
	private void loadPrinters() {
		List<String> names = RawPrinter.installed();
		printer.getItems().setAll(names);
		String saved = app.settings.get(Settings.PRINTER, "");
		if (names.contains(saved)) {
			printer.setValue(saved);
		} else if (saved.isEmpty() && RawPrinter.defaultPrinter() != null) {
			printer.setValue(RawPrinter.defaultPrinter());
		}
		// An empty list leaves a message in printStatus rather than an error; a list found on
		// refresh clears it.
		printStatus.setText(names.isEmpty() ? "No hay impresoras instaladas en Windows." : "");
	}

	/**
	 * Writes the sections in a fixed order: business, printer, cash desk, SRI, restaurant, backup.
	 * The whole body runs inside Fx.safe and its boolean is returned. An exception from Fx.integer
	 * or the SRI check stops the later steps, so the restaurant and backup settings are not
	 * written, while the earlier puts have already run.
	 */
	private boolean save() {
		return Fx.safe(() -> {
			Settings s = app.settings;
			s.put(Settings.BUSINESS_NAME, name.getText().trim());
			s.put(Settings.BUSINESS_RUC, ruc.getText().trim());
			s.put(Settings.BUSINESS_ADDRESS, address.getText().trim());
			s.put(Settings.BUSINESS_PHONE, phone.getText().trim());
			s.put(Settings.TICKET_FOOTER, footer.getText().trim());
			s.putBool(Settings.IVA_EXEMPT, ivaExempt.isSelected());
			// No selected printer is stored as an empty string; loadPrinters treats that as
			// "nothing saved" and falls back to the Windows default.
			s.put(Settings.PRINTER, printer.getValue() == null ? "" : printer.getValue());
			s.put(Settings.PAPER, paper.getValue().name());
			s.put(Settings.METHOD, method.getValue().name());
			s.put(Settings.CODEPAGE, codePage.getValue().name());
			s.put(Settings.DRAWER_PIN, drawerPin.getValue().name());
			s.putBool(Settings.AUTO_PRINT, autoPrint.isSelected());
			s.putBool(Settings.DRAWER_ON_CASH, drawerOnCash.isSelected());
			// Example: typing -3 stores 0, and typing 8 stores 8.
			s.put(Settings.LOW_STOCK_DEFAULT, String.valueOf(Math.max(0, Fx.integer(lowStock, "el stock mínimo"))));
			SriConfig c = app.sri.config();
			c.enabled = sriEnabled.isSelected();
			// An index of 1 means production; 0, or no selection (-1), means test.
			int env = sriEnv.getSelectionModel().getSelectedIndex() == 1
					? SriConfig.ENV_PRODUCTION : SriConfig.ENV_TEST;
			// Asks only when SRI invoicing is enabled and the stored environment is not already
			// production. Example: enabled and currently on test, the user picks production and
			// declines, so env and the combo both go back to test. A disabled config, or one
			// already in production, switches without asking.
			if (env == SriConfig.ENV_PRODUCTION && c.environment != SriConfig.ENV_PRODUCTION && c.enabled
					&& !Fx.confirm("¿Pasar a PRODUCCIÓN? Desde ahora las facturas serán reales y tendrán validez tributaria.\nHazlo solo después de probar con éxito en el ambiente de pruebas.")) {
				env = SriConfig.ENV_TEST;
				sriEnv.getSelectionModel().select(0);
			}
			c.environment = env;
			c.ruc = sriRuc.getText().trim();
			c.razonSocial = sriRazon.getText().trim();
			c.nombreComercial = sriComercial.getText().trim();
			c.dirMatriz = sriMatriz.getText().trim();
			c.dirEstablecimiento = sriEstabDir.getText().trim();
			c.estab = sriEstab.getText().trim();
			c.ptoEmi = sriPtoEmi.getText().trim();
			c.obligadoContabilidad = sriContabilidad.isSelected();
			// Stored as a plain setting, outside SriConfig.
			app.settings.putBool(Settings.CONFIRM_FINAL_CONSUMER, sriConfirmCf.isSelected());
			c.contribuyenteEspecial = sriEspecial.getText().trim();
			c.agenteRetencion = sriRetencion.getText().trim();
			// With no regime selected (-1), the config gets 0.
			c.regime = Math.max(0, sriRegime.getSelectionModel().getSelectedIndex());
			// Example: 0 or a negative number is stored as 1.
			c.startSequential = Math.max(1, Fx.integer(sriStart, "el secuencial inicial"));
			// Validation runs only when invoicing is enabled. Throwing here skips store.save, the
			// tax-regime update, the restaurant config and the backup settings.
			if (c.enabled && !c.problems().isEmpty()) {
				throw new UserException(
						"Facturación electrónica: " + String.join(", ", c.problems()) + ".");
			}
			// Persists the SRI config, then refreshes its labels and applies the tax regime from
			// the new values.
			app.sri.store.save(c);
			refreshSriStatus();
			// the IVA exemption or regime may have changed
			app.applyTaxRegime();

			// The restaurant config is read, changed from the controls and saved back through
			// app.restaurant.
			RestaurantService.Config rc = app.restaurant.config();
			rc.enabled = restEnabled.isSelected();
			rc.tables = restTables.getValue();
			rc.takeaway = restTakeaway.isSelected();
			rc.service = restService.isSelected();
			rc.servicePercent = restServicePct.getValue();
			rc.split = restSplit.isSelected();
			rc.kitchen = restKitchen.isSelected();
			rc.lateMinutes = restLate.getValue();
			app.restaurant.save(rc);
			// The folder text is passed as typed, together with the keep count and the auto flag.
			app.backup.save(backupDir.getText(), backupKeep.getValue(), backupAuto.isSelected());
			// Tells the main window to pick up the new restaurant mode and header data.
			main.refreshRestaurant();
			main.refreshHeader();
		});
	}

	/**
	 * A lastAt of 0 means no backup has run yet. Otherwise the text shows that time and how many
	 * copies app.backup.list() finds. A non-blank lastError is added on a second line.
	 */
	private void refreshBackupStatus() {
		long last = app.backup.lastAt();
		String err = app.backup.lastError();
		String txt = last == 0 ? "Todavía no hay ningún respaldo."
				: "Último respaldo: " + Fx.dateTime(last) + " (" + app.backup.list().size() + " copias guardadas)";
		if (!err.isBlank()) {
			txt += "\n⚠ El último intento falló: " + err;
		}
		backupStatus.setText(txt);
	}

	/**
	 * Saves first so the backup uses the current folder and keep count. The copy runs on a thread
	 * named respaldo-manual so the window stays responsive.
	 */
	private void backupNow() {
		if (!save()) {
			return;
		}
		main.status("Respaldando…");
		new Thread(() -> {
			try {
				File f = app.backup.backupNow();
				// Both outcomes hop back with Platform.runLater. A failure also refreshes the
				// status, so the stored lastError shows up.
				Platform.runLater(() -> {
					refreshBackupStatus();
					main.status("Respaldo guardado: " + f.getName());
					Fx.info("Respaldo guardado en:\n" + f.getAbsolutePath());
				});
			} catch (Exception ex) {
				Platform.runLater(() -> {
					refreshBackupStatus();
					Fx.warn("No se pudo respaldar: " + ex.getMessage());
				});
			}
		}, "respaldo-manual").start();
	}

	/**
	 * Only an owner gets past Guard.owner. The steps are: pick a .db file, confirm, then
	 * prepareRestore. No save() happens here.
	 */
	private void restore() {
		if (!Guard.owner(app, "restaurar un respaldo")) {
			return;
		}
		FileChooser fc = new FileChooser();
		fc.setTitle("Elegir el respaldo a restaurar");
		File d = app.backup.folder();
		if (d.isDirectory()) {
			fc.setInitialDirectory(d);
		}
		fc.getExtensionFilters().add(new FileChooser.ExtensionFilter("Respaldo de Velribex (*.db)", "*.db"));
		File f = fc.showOpenDialog(Fx.ownerWindow());
		if (f == null) {
			return;
		}
		if (!Fx.confirm("Se va a reemplazar TODA la información actual (productos, ventas, clientes) por la del respaldo:\n"
				+ f.getName() + "\n\nAntes se guarda una copia de cómo está ahora. Velribex se cerrará y al abrirlo de nuevo tendrá los datos del respaldo.\n\n¿Continuar?")) {
			return;
		}
		// The app exits only if prepareRestore finishes without an exception; a cancel at any
		// earlier step returns with no change.
		if (Fx.safe(() -> app.backup.prepareRestore(f))) {
			Fx.info("Listo. Velribex se va a cerrar. Ábrelo de nuevo desde el escritorio.");
			Platform.exit();
		}
	}

	/**
	 * The signature part catches only FirmaException. The invoice counts and problem list run
	 * separately inside Fx.safe, so either part can fail without stopping the other.
	 */
	private void refreshSriStatus() {
		if (app.sri.store.hasFirma()) {
			try {
				P12Signature f = app.sri.store.loadFirma();
				// Expiry is checked against the current time, and the label warns when the
				// signature has expired.
				boolean expired = f.isExpired(new Date());
				firmaStatus.setText((expired ? "⚠ Firma VENCIDA: " : "✔ Firma cargada: ") + f.holderName()
						+ " · vence el " + Fx.date(f.expiresAt().getTime()));
			} catch (P12Signature.FirmaException e) {
				firmaStatus.setText("⚠ " + e.getMessage());
			}
		} else {
			firmaStatus.setText("Aún no has cargado la firma electrónica.");
		}
		Fx.safe(() -> {
			// Pending and received are counted as waiting to be sent.
			int pending = app.invoices.countSri(InvoiceEntity.SRI_PENDING)
					+ app.invoices.countSri(InvoiceEntity.SRI_RECEIVED);
			// Counts both returned and not-authorized invoices in one figure.
			int returned = app.invoices.countSri(InvoiceEntity.SRI_RETURNED)
					+ app.invoices.countSri(InvoiceEntity.SRI_NOT_AUTHORIZED);
			SriConfig c = app.sri.config();
			// Missing items are listed only while invoicing is enabled.
			String probs = c.enabled && !c.problems().isEmpty()
					? "Falta: " + String.join(", ", c.problems()) + ". " : "";
			sriProblems.setText(probs + "Facturas por enviar: " + pending + " · devueltas o no autorizadas: "
					+ returned + ". Los XML se guardan en " + app.sri.store.xmlDir().getAbsolutePath());
		});
	}

	/**
	 * Picks a .p12 or .pfx file, asks for its password, imports it through app.sri.store, then
	 * refreshes the status whatever the outcome.
	 */
	private void loadFirma() {
		FileChooser fc = new FileChooser();
		fc.setTitle("Elige tu firma electrónica");
		fc.getExtensionFilters().add(new FileChooser.ExtensionFilter("Firma electrónica (*.p12, *.pfx)", "*.p12", "*.pfx"));
		File file = fc.showOpenDialog(Fx.ownerWindow());
		if (file == null) {
			return;
		}
		Dialog<String> d = new Dialog<>();
		d.setTitle("Clave de la firma");
		d.setHeaderText("Escribe la clave de tu firma electrónica.\nSe guarda protegida por Windows: solo tu usuario en esta PC puede leerla.");
		d.initOwner(Fx.ownerWindow());
		PasswordField pass = new PasswordField();
		pass.setPromptText("Clave de la firma");
		d.getDialogPane().setContent(pass);
		d.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
		// OK returns the typed text; Cancel or closing the dialog returns null, which ends the
		// method.
		d.setResultConverter(b -> b == ButtonType.OK ? pass.getText() : null);
		// Queued before showAndWait, so it runs once the dialog is showing and moves focus to the
		// password field.
		Platform.runLater(pass::requestFocus);
		String password = d.showAndWait().orElse(null);
		if (password == null) {
			return;
		}
		// A FirmaException is shown as a warning with its own message; any other failure is shown
		// as an error about saving the signature.
		try {
			P12Signature f =
					app.sri.store.importFirma(file, password.toCharArray());
			Fx.info("Firma cargada correctamente.\n\nTitular: " + f.holderName()
					+ "\nEmitida por: " + f.issuerName()
					+ "\nVence: " + Fx.date(f.expiresAt().getTime()));
		} catch (P12Signature.FirmaException e) {
			Fx.warn(e.getMessage());
		} catch (Exception e) {
			Fx.error("No se pudo guardar la firma: " + e.getMessage());
		}
		// Runs after success and after failure, so the label always reflects what the store now
		// holds.
		refreshSriStatus();
	}

	/**
	 * Builds the wrapped, hint-styled labels used under several forms.
	 */
	private static Label hint(String text) {
		Label l = new Label(text);
		l.getStyleClass().add("hint");
		l.setWrapText(true);
		return l;
	}

	/**
	 * Reads the printer from app.settings, which is why the test button saves first. The status
	 * line names the printer before the job is sent.
	 */
	private void testPrint() {
		CashierPrinter cp = new CashierPrinter(app.settings);
		printStatus.setText("Enviando ticket de prueba a " + cp.printer() + "…");
		cp.print(TestTicket.build(cp.paper()), false, "Velribex - ticket de prueba", this::printError);
	}

	/** May be called off the UI thread, so jump back to it. */
	private void printError(String msg) {
		// Marshals the message onto the JavaFX thread before changing the label.
		Platform.runLater(() -> printStatus.setText(msg));
	}
}
