/*
 * Holds the launcher and menu translations as one static map, filled once when the class is
 * initialized, from exact English text to an array of eight translated strings. A translation is
 * reached by looking up the English string and indexing the returned array by language position.
 * The class has no methods: it does not pick a language and does not fall back to English. A key
 * that was never put yields null from the map.
 */
package io.github.obleno.raymanpc;

import java.util.HashMap;
import java.util.Map;

/**
 * Final, package-private and holding only static content, so it cannot be subclassed and is
 * reachable only from within this package.
 */
final class MenuText
{
    /**
     * Keyed by the English text; each entry holds French, German, Spanish,
     * Italian, Dutch, Portuguese, Polish and Russian, in that order.*/
    static final Map<String, String[]> I18N = new HashMap<>();
    /**
     * Runs once, during class initialization, before any other code can read I18N. The JVM's class
     * initialization lock means every thread that reaches the class sees the map fully filled. The
     * final modifier fixes only the reference, not the contents, so a later put would still change
     * the one shared map. An exception thrown here would make the class fail to initialize.
     */
    static
    {
        // Keys are matched with String.equals, so a lookup must use exactly this text, including
        // case, punctuation and the words in parentheses. A near miss returns null rather than a
        // close entry.
        I18N.put("Select your Rayman Origins folder (Steam)", new String[]
        {
            "Choisissez votre dossier Rayman Origins (Steam)",
            "Wähle deinen Rayman-Origins-Ordner (Steam)",
            "Elige tu carpeta de Rayman Origins (Steam)",
            "Scegli la cartella di Rayman Origins (Steam)",
            "Kies je Rayman Origins-map (Steam)",
            "Escolha a sua pasta do Rayman Origins (Steam)",
            "Wybierz folder Rayman Origins (Steam)",
            "Выберите папку Rayman Origins (Steam)"
        });
        // Every array must hold exactly eight values in the documented order, with index 0 French
        // and index 7 Russian; for this key, index 2 gives "Se lee tu propia copia, no se descarga
        // nada". An array with fewer values would throw ArrayIndexOutOfBoundsException when
        // indexed past its end.
        I18N.put("Your own copy is read in place, nothing is downloaded", new String[]
        {
            "Votre copie est lue sur place, rien n'est téléchargé",
            "Deine eigene Kopie wird direkt gelesen, nichts wird geladen",
            "Se lee tu propia copia, no se descarga nada",
            "La tua copia viene letta sul posto, non si scarica nulla",
            "Je eigen kopie wordt gelezen, er wordt niets gedownload",
            "A sua cópia é lida no lugar, nada é baixado",
            "Twoja kopia jest czytana na miejscu, nic nie jest pobierane",
            "Ваша копия читается на месте, ничего не скачивается"
        });
        // A separate key from the folder-only prompt above, differing only by the "or .zip"
        // wording. Both stay in the map, and which one is shown depends on which English text is
        // looked up.
        I18N.put("Select your Rayman Origins folder or .zip (Steam)", new String[]
        {
            "Choisissez votre dossier ou .zip de Rayman Origins (Steam)",
            "Wähle deinen Rayman-Origins-Ordner oder .zip (Steam)",
            "Elige tu carpeta o .zip de Rayman Origins (Steam)",
            "Scegli la cartella o lo .zip di Rayman Origins (Steam)",
            "Kies je Rayman Origins-map of .zip (Steam)",
            "Escolha a sua pasta ou .zip do Rayman Origins (Steam)",
            "Wybierz folder lub .zip Rayman Origins (Steam)",
            "Выберите папку или .zip Rayman Origins (Steam)"
        });
        // Short labels like this one put several translations on each source line. The line layout
        // has no meaning; only the order within the array does.
        I18N.put("Game folder", new String[]
        {
            "Dossier du jeu", "Spielordner", "Carpeta del juego", "Cartella del gioco",
            "Spelmap", "Pasta do jogo", "Folder gry", "Папка игры"
        });
        I18N.put(".zip file", new String[]
        {
            "Fichier .zip", ".zip-Datei", "Archivo .zip", "File .zip", ".zip-bestand",
            "Arquivo .zip", "Plik .zip", "Файл .zip"
        });
        // Worked example: get("Importing the .zip") returns the array whose index 4, the Dutch
        // slot, is ".zip importeren".
        I18N.put("Importing the .zip", new String[]
        {
            "Importation du .zip", ".zip wird importiert", "Importando el .zip",
            "Importazione dello .zip", ".zip importeren", "Importando o .zip", "Importowanie .zip",
            "Импорт .zip"
        });
        I18N.put("GPU driver", new String[]
        {
            "Pilote GPU", "GPU-Treiber", "Controlador de GPU", "Driver GPU",
            "GPU-driver", "Driver de GPU", "Sterownik GPU", "Драйвер GPU"
        });
        I18N.put("System driver", new String[]
        {
            "Pilote du système", "System-Treiber", "Controlador del sistema",
            "Driver di sistema", "Systeemdriver", "Driver do sistema", "Sterownik systemowy",
            "Системный драйвер"
        });
        // The words in parentheses are translated along with the rest, while the names Turnip and
        // GitHub stay as in English.
        I18N.put("Turnip (download from GitHub)", new String[]
        {
            "Turnip (télécharger depuis GitHub)", "Turnip (von GitHub laden)",
            "Turnip (descargar de GitHub)", "Turnip (scarica da GitHub)", "Turnip (downloaden van GitHub)",
            "Turnip (baixar do GitHub)", "Turnip (pobierz z GitHub)", "Turnip (скачать с GitHub)"
        });
        I18N.put("Downloading the Turnip driver", new String[]
        {
            "Téléchargement du pilote Turnip", "Turnip-Treiber wird geladen",
            "Descargando el controlador Turnip", "Download del driver Turnip", "Turnip-driver downloaden",
            "Baixando o driver Turnip", "Pobieranie sterownika Turnip", "Загрузка драйвера Turnip"
        });
        I18N.put("Turnip installed", new String[]
        {
            "Turnip installé", "Turnip installiert", "Turnip instalado", "Turnip installato",
            "Turnip geïnstalleerd", "Turnip instalado", "Turnip zainstalowany", "Turnip установлен"
        });
        // A full sentence: each translation keeps the semicolon split and the closing period, and
        // the French one adds a space before the semicolon, as French typography does.
        I18N.put("The last driver did not work; the system driver was used.", new String[]
        {
            "Le dernier pilote n'a pas fonctionné ; celui du système a été utilisé.",
            "Der letzte Treiber lief nicht; der System-Treiber wurde benutzt.",
            "El último controlador no funcionó; se usó el del sistema.",
            "L'ultimo driver non ha funzionato; è stato usato quello di sistema.",
            "De laatste driver werkte niet; de systeemdriver is gebruikt.",
            "O último driver não funcionou; foi usado o do sistema.",
            "Ostatni sterownik nie działał; użyto systemowego.",
            "Последний драйвер не заработал; использован системный."
        });
        // Values may repeat across languages; here index 1 (German) and index 4 (Dutch) are both
        // "Modus". Only keys must be unique, not values.
        I18N.put("Mode", new String[]
        {
            "Mode", "Modus", "Modo", "Modalità", "Modus", "Modo", "Tryb", "Режим"
        });
        // The five tier names from here through "Max" are separate entries, each found by its own
        // single English word.
        I18N.put("Potato", new String[]
        {
            "Patate", "Kartoffel", "Patata", "Patata", "Aardappel", "Batata", "Ziemniak", "Картошка"
        });
        I18N.put("Low", new String[]
        {
            "Bas", "Niedrig", "Bajo", "Basso", "Laag", "Baixo", "Niski", "Низкий"
        });
        I18N.put("Medium", new String[]
        {
            "Moyen", "Mittel", "Medio", "Medio", "Gemiddeld", "Médio", "Średni", "Средний"
        });
        I18N.put("High", new String[]
        {
            "Élevé", "Hoch", "Alto", "Alto", "Hoog", "Alto", "Wysoki", "Высокий"
        });
        // Some values are abbreviated with a trailing period, such as Polish "Maks." and Russian
        // "Макс.". They are stored exactly as written.
        I18N.put("Max", new String[]
        {
            "Max", "Max", "Máximo", "Massimo", "Max", "Máximo", "Maks.", "Макс."
        });
        I18N.put("Restart the game to apply the mode", new String[]
        {
            "Redémarrez le jeu pour appliquer le mode",
            "Spiel neu starten, um den Modus zu übernehmen",
            "Reinicia el juego para aplicar el modo",
            "Riavvia il gioco per applicare la modalità",
            "Herstart het spel om de modus toe te passen",
            "Reinicie o jogo para aplicar o modo",
            "Uruchom grę ponownie, aby zastosować tryb",
            "Перезапустите игру, чтобы применить режим"
        });
        I18N.put("Custom", new String[]
        {
            "Personnalisé", "Eigene", "Personalizado", "Personalizzato", "Aangepast",
            "Personalizado", "Własny", "Свой"
        });
        I18N.put("Frameskip", new String[]
        {
            "Saut d'images", "Frameskip", "Salto de cuadros", "Salto fotogrammi",
            "Frameskip", "Pular quadros", "Pomijanie klatek", "Пропуск кадров"
        });
        // Not the same key as "System driver" above: the suffix in parentheses makes this a
        // distinct entry with its own eight translations.
        I18N.put("System driver (Turnip off)", new String[]
        {
            "Pilote du système (Turnip désactivé)", "System-Treiber (Turnip aus)",
            "Controlador del sistema (Turnip desactivado)", "Driver di sistema (Turnip spento)",
            "Systeemdriver (Turnip uit)", "Driver do sistema (Turnip desligado)", "Sterownik systemowy (Turnip wył.)",
            "Системный драйвер (Turnip выкл.)"
        });
        // Every value equals the key, so this entry gives the English name in all eight languages.
        // It still fills all eight slots, keeping the array length the same as in the other
        // entries.
        I18N.put("Turnip", new String[]
        {
            "Turnip", "Turnip", "Turnip", "Turnip", "Turnip", "Turnip",
            "Turnip", "Turnip"
        });
        I18N.put("Download", new String[]
        {
            "Télécharger", "Laden", "Descargar", "Scarica", "Downloaden", "Baixar", "Pobierz", "Скачать"
        });
        // The French and Italian values end in "de" and "di", so they read as the start of a
        // longer phrase rather than as a standalone label.
        I18N.put("Downloading", new String[]
        {
            "Téléchargement de", "Lade", "Descargando", "Download di", "Downloaden", "Baixando", "Pobieranie", "Загрузка"
        });
        I18N.put("Import driver (.zip)", new String[]
        {
            "Importer un pilote (.zip)", "Treiber importieren (.zip)", "Importar controlador (.zip)",
            "Importa driver (.zip)", "Driver importeren (.zip)", "Importar driver (.zip)",
            "Importuj sterownik (.zip)", "Импорт драйвера (.zip)"
        });
        // From here on each entry sits on a single source line, which changes nothing. Putting a
        // key that already exists would replace the earlier array without warning, since
        // HashMap.put overwrites.
        I18N.put("Save game", new String[] { "Sauvegarde", "Spielstand", "Partida guardada", "Salvataggio", "Opgeslagen spel", "Jogo salvo", "Zapis gry", "Сохранение" });
        I18N.put("Export save", new String[] { "Exporter la sauvegarde", "Spielstand exportieren", "Exportar partida", "Esporta salvataggio", "Opslag exporteren", "Exportar save", "Eksportuj zapis", "Экспорт сохранения" });
        I18N.put("Import save", new String[] { "Importer une sauvegarde", "Spielstand importieren", "Importar partida", "Importa salvataggio", "Opslag importeren", "Importar save", "Importuj zapis", "Импорт сохранения" });
        I18N.put("Restore the previous save", new String[] { "Remettre la sauvegarde précédente", "Vorherigen Spielstand zurückholen", "Restaurar la partida anterior", "Ripristina il salvataggio precedente", "Vorige opslag terugzetten", "Restaurar o save anterior", "Przywróć poprzedni zapis", "Вернуть прежнее сохранение" });
        // A question entry: each translation keeps a question mark, the Spanish one also opens
        // with an inverted mark, and the French one puts a space before the mark.
        I18N.put("Replace your save with this one?", new String[] { "Remplacer votre sauvegarde par celle-ci ?", "Deinen Spielstand durch diesen ersetzen?", "¿Reemplazar tu partida por esta?", "Sostituire il tuo salvataggio con questo?", "Je opslag hierdoor vervangen?", "Substituir seu save por este?", "Zastąpić twój zapis tym?", "Заменить ваше сохранение этим?" });
        I18N.put("Save exported", new String[] { "Sauvegarde exportée", "Spielstand exportiert", "Partida exportada", "Salvataggio esportato", "Opslag geëxporteerd", "Save exportado", "Zapis wyeksportowany", "Сохранение экспортировано" });
        I18N.put("Save imported", new String[] { "Sauvegarde importée", "Spielstand importiert", "Partida importada", "Salvataggio importato", "Opslag geïmporteerd", "Save importado", "Zapis zaimportowany", "Сохранение импортировано" });
        I18N.put("Previous save restored", new String[] { "Sauvegarde précédente remise", "Vorheriger Spielstand zurück", "Partida anterior restaurada", "Salvataggio precedente ripristinato", "Vorige opslag teruggezet", "Save anterior restaurado", "Przywrócono poprzedni zapis", "Прежнее сохранение возвращено" });
        I18N.put("The save could not be written", new String[] { "La sauvegarde n'a pas pu être écrite", "Der Spielstand konnte nicht geschrieben werden", "No se pudo escribir la partida", "Impossibile scrivere il salvataggio", "De opslag kon niet worden geschreven", "Não foi possível gravar o save", "Nie udało się zapisać", "Не удалось записать сохранение" });
        I18N.put("This is not a Rayman Origins save", new String[] { "Ce n'est pas une sauvegarde de Rayman Origins", "Das ist kein Rayman-Origins-Spielstand", "No es una partida de Rayman Origins", "Non è un salvataggio di Rayman Origins", "Dit is geen Rayman Origins-opslag", "Isto não é um save de Rayman Origins", "To nie jest zapis Rayman Origins", "Это не сохранение Rayman Origins" });
        I18N.put("No save yet", new String[] { "Pas encore de sauvegarde", "Noch kein Spielstand", "Aún no hay partida", "Nessun salvataggio", "Nog geen opslag", "Ainda sem save", "Brak zapisu", "Сохранений пока нет" });
        I18N.put("File", new String[] { "Fichier", "Datei", "Archivo", "File", "Bestand", "Arquivo", "Plik", "Файл" });
        I18N.put("Teeth", new String[] { "Dents", "Zähne", "Dientes", "Denti", "Tanden", "Dentes", "Zęby", "Зубы" });
        I18N.put("Play", new String[] { "Jouer", "Spielen", "Jugar", "Gioca", "Spelen", "Jogar", "Graj", "Играть" });
        I18N.put("Options", new String[] { "Options", "Optionen", "Opciones", "Opzioni", "Opties", "Opções", "Opcje", "Настройки" });
        I18N.put("Game files", new String[] { "Fichiers du jeu", "Spieldateien", "Archivos del juego", "File di gioco", "Spelbestanden", "Arquivos do jogo", "Pliki gry", "Файлы игры" });
        I18N.put("Quit Game", new String[] { "Quitter le jeu", "Spiel beenden", "Salir del juego", "Esci dal gioco", "Spel afsluiten", "Sair do jogo", "Wyjdź z gry", "Выйти из игры" });
        I18N.put("Touch Controls", new String[] { "Commandes tactiles", "Touch-Steuerung", "Controles táctiles", "Comandi touch", "Aanraakbediening", "Controles de toque", "Sterowanie dotykowe", "Сенсорное управление" });
        I18N.put("Size", new String[] { "Taille", "Größe", "Tamaño", "Dimensione", "Grootte", "Tamanho", "Rozmiar", "Размер" });
        // Several values here are shortened with a period, such as Spanish "Predeterm." and
        // Russian "По умолч.", unlike the unabbreviated key.
        I18N.put("Defaults", new String[] { "Défaut", "Standard", "Predeterm.", "Predefiniti", "Standaard", "Padrão", "Domyślne", "По умолч." });
        I18N.put("Language", new String[] { "Langue", "Sprache", "Idioma", "Lingua", "Taal", "Idioma", "Język", "Язык" });
        I18N.put("Opacity", new String[] { "Opacité", "Deckkraft", "Opacidad", "Opacità", "Dekking", "Opacidade", "Krycie", "Прозрачн." });
        // Four slots (French, German, Spanish and Dutch) keep the English word "Stick" unchanged,
        // while the other four translate it.
        I18N.put("Stick", new String[] { "Stick", "Stick", "Stick", "Levetta", "Stick", "Analógico", "Gałka", "Стик" });
        I18N.put("Run", new String[] { "Courir", "Rennen", "Correr", "Corsa", "Rennen", "Correr", "Bieg", "Бег" });
        I18N.put("Vibration", new String[] { "Vibration", "Vibration", "Vibración", "Vibrazione", "Trilling", "Vibração", "Wibracje", "Вибрация" });
        I18N.put("Pad hides", new String[] { "Manette cache", "Pad verbirgt", "Mando oculta", "Pad nasconde", "Pad verbergt", "Controle oculta", "Pad ukrywa", "Пад скрывает" });
        I18N.put("Show FPS", new String[] { "Afficher FPS", "FPS zeigen", "Mostrar FPS", "Mostra FPS", "FPS tonen", "Mostrar FPS", "Pokaż FPS", "Показ. FPS" });
        // The key is upper case and its values follow suit. Because matching is case-sensitive,
        // looking up "Reset" would not find this entry.
        I18N.put("RESET", new String[] { "RÉINIT.", "ZURÜCKS.", "RESTABLECER", "RIPRISTINA", "RESET", "REDEFINIR", "RESETUJ", "СБРОС" });
        I18N.put("Floating", new String[] { "Flottant", "Schwebend", "Flotante", "Mobile", "Zwevend", "Flutuante", "Pływająca", "Плавающий" });
        I18N.put("Fixed", new String[] { "Fixe", "Fest", "Fijo", "Fisso", "Vast", "Fixo", "Stała", "Фиксир." });
        I18N.put("Toggle", new String[] { "Bascule", "Umschalten", "Alternar", "Alterna", "Wisselen", "Alternar", "Przełącz", "Переключ." });
        I18N.put("Hold", new String[] { "Maintenir", "Halten", "Mantener", "Tieni", "Vasthouden", "Segurar", "Przytrzymaj", "Удерживать" });
        // On and Off map to yes and no words rather than literal on and off in French, Spanish,
        // Italian and Portuguese (indexes 0, 2, 3 and 5), as with "Oui" and "Non".
        I18N.put("On", new String[] { "Oui", "An", "Sí", "Sì", "Aan", "Sim", "Wł.", "Вкл." });
        I18N.put("Off", new String[] { "Non", "Aus", "No", "No", "Uit", "Não", "Wył.", "Выкл." });
        I18N.put("Button layout", new String[] { "Position des boutons", "Tastenposition", "Posición botones", "Posizione tasti", "Knopposities", "Posição dos botões", "Układ przycisków", "Раскладка кнопок" });
        // "Edit" and the later "Change" share the Russian value "Изменить". Identical values under
        // different keys are allowed, because only the key decides which array is returned.
        I18N.put("Edit", new String[] { "Modifier", "Bearbeiten", "Editar", "Modifica", "Bewerken", "Editar", "Edytuj", "Изменить" });
        I18N.put("Back to launcher", new String[] { "Retour au lanceur", "Zurück zum Launcher", "Volver al launcher", "Torna al launcher", "Terug naar launcher", "Voltar ao launcher", "Wróć do launchera", "Назад в лаунчер" });
        // The translations can be much longer than their English key, and the map imposes no
        // length limit on either.
        I18N.put("Making the light copy of the game (once)", new String[] { "Création de la copie légère du jeu (une fois)", "Leichte Kopie des Spiels wird erstellt (einmal)", "Creando la copia ligera del juego (una vez)", "Creazione della copia leggera del gioco (una volta)", "Lichte kopie van het spel maken (eenmalig)", "Criando a cópia leve do jogo (uma vez)", "Tworzenie lekkiej kopii gry (raz)", "Создание облегчённой копии игры (один раз)" });
        I18N.put("Change", new String[] { "Changer", "Ändern", "Cambiar", "Cambia", "Wijzigen", "Mudar", "Zmień", "Изменить" });
        I18N.put("Display Options", new String[] { "Options d'affichage", "Anzeigeoptionen", "Opciones de pantalla", "Opzioni schermo", "Beeldopties", "Opções de tela", "Opcje obrazu", "Настройки экрана" });
        I18N.put("Resolution", new String[] { "Résolution", "Auflösung", "Resolución", "Risoluzione", "Resolutie", "Resolução", "Rozdzielczość", "Разрешение" });
        I18N.put("Sound Options", new String[] { "Options sonores", "Tonoptionen", "Opciones de sonido", "Opzioni audio", "Geluidsopties", "Opções de som", "Opcje dźwięku", "Настройки звука" });
        I18N.put("Music Volume", new String[] { "Volume musique", "Musiklautstärke", "Volumen música", "Volume musica", "Muziekvolume", "Volume da música", "Głośność muzyki", "Громк. музыки" });
        I18N.put("SFX Volume", new String[] { "Volume effets", "Effektlautstärke", "Volumen efectos", "Volume effetti", "Effectvolume", "Volume dos efeitos", "Głośność efektów", "Громк. эффектов" });
        I18N.put("Accept", new String[] { "Accepter", "Annehmen", "Aceptar", "Accetta", "Accepteren", "Aceitar", "Akceptuj", "Принять" });
        I18N.put("Cancel", new String[] { "Annuler", "Abbrechen", "Cancelar", "Annulla", "Annuleren", "Cancelar", "Anuluj", "Отмена" });
        I18N.put("Settings saved", new String[] { "Réglages enregistrés", "Einstellungen gespeichert", "Ajustes guardados", "Impostazioni salvate", "Instellingen opgeslagen", "Configurações salvas", "Zapisano ustawienia", "Настройки сохранены" });
        // Trailing punctuation such as these three dots is part of the key and must appear in the
        // lookup text for a match.
        I18N.put("Starting the game...", new String[] { "Lancement du jeu...", "Spiel startet...", "Iniciando el juego...", "Avvio del gioco...", "Spel wordt gestart...", "Iniciando o jogo...", "Uruchamianie gry...", "Запуск игры..." });
        // The last entry. A new label needs one more put in this block, with all eight
        // translations in the documented order.
        I18N.put("Bye!", new String[] { "Au revoir !", "Tschüss!", "¡Adiós!", "Ciao!", "Doei!", "Tchau!", "Pa!", "Пока!" });
    }

    /**
     * This private constructor, together with the final class, prevents any instance from being
     * created, so all access goes through the static map.
     */
    private MenuText() {}
}
