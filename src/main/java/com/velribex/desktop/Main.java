package com.velribex.desktop;

import com.velribex.desktop.db.Db;
import com.velribex.desktop.service.AppServices;
import com.velribex.desktop.ui.MainWindow;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.stage.Stage;

/**
 * Arranque del programa. El main va aparte de la clase Application para que JavaFX
 * arranque desde el class path.
 */
public final class Main {
    private Main() {}

    /** Minutos entre reintentos automáticos de lo pendiente con el SRI. */
    private static final int SRI_RETRY_MINUTES = 5;

    public static void main(String[] args) {
        Application.launch(App.class, args);
    }

    public static final class App extends Application {
        private Db db;
        private AppServices app;

        @Override
        public void start(Stage stage) throws Exception {
            // Aplica un respaldo pendiente antes de abrir la base.
            db = Db.openDefault();
            app = new AppServices(db);
            MainWindow window = new MainWindow(app);
            window.show(stage);
            window.checkLicense();
            app.cloud.start();
            app.sri.startAutoRetry(SRI_RETRY_MINUTES);
            app.backup.start(msg -> Platform.runLater(() -> window.status(msg)));
        }

        @Override
        public void stop() throws Exception {
            if (app != null) {
                app.cloud.stop();
                app.backup.onExit();
            }
            if (db != null) db.close();
        }
    }
}
