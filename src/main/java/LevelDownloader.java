/**
 * Lets the user browse a server's level catalogue and download chosen levels into the
 * ResourceStore. loadLevels shows the wait screen and starts a background thread. That thread
 * reads a binary catalogue over HTTP, fills levels, and mirrors each entry's name into levelList
 * in the same order, so a list index and a vector index always refer to the same entry.
 * commandAction then drives the screens: activating an item toggles its icon, which is the only
 * record of selection. OK gathers the marked entries into selectedLevels and asks for
 * confirmation, and confirming starts a second thread that fetches each file, writes it to the
 * store and advances progressGauge. The static read and URL helpers are shared by both threads.
 */
public final class LevelDownloader implements javax.microedition.lcdui.CommandListener{
    // Команды
    public javax.microedition.lcdui.Command okCommand = new javax.microedition.lcdui.Command("OK", javax.microedition.lcdui.Command.OK, 1);
    /**
     * The same Command objects are attached to several screens, so commandAction tells them apart
     * by the Displayable that fired them, not by the command alone.
     */
    public javax.microedition.lcdui.Command backCommand = new javax.microedition.lcdui.Command("Назад", javax.microedition.lcdui.Command.BACK, 1);
    public javax.microedition.lcdui.Command infoCommand = new javax.microedition.lcdui.Command("Информация", javax.microedition.lcdui.Command.SCREEN, 2);
    // GUI
    public javax.microedition.lcdui.Form infoForm;
    /**
     * Item i always shows element i of levels, and a non-null image on an item is what marks it
     * for download.
     */
    public javax.microedition.lcdui.List levelList;
    public javax.microedition.lcdui.Image selectedIcon;
    /**
     * Rebuilt on every OK from the list, and commandAction matches the source against the current
     * instance.
     */
    public javax.microedition.lcdui.Alert confirmAlert;
    public javax.microedition.lcdui.Form loadForm;
    /**
     * During a download the label holds the current file's name and the value holds the number of
     * files already finished.
     */
    public javax.microedition.lcdui.Gauge progressGauge;
    // Возврат на родительский экран
    public javax.microedition.lcdui.Displayable returnScreen;
    // Хранилище для сохранения скачанных файлов
    public ResourceStore store;
    // Содержит объекты типа LevelEntry
    public java.util.Vector levels;
    // Вектор объектов типа LevelEntry
    public java.util.Vector selectedLevels; 

    /**
     * Builds every screen up front. Any exception, such as a missing icon resource, is only
     * printed, so fields assigned after the failing step stay null.
     */
    public LevelDownloader(ResourceStore store, javax.microedition.lcdui.Displayable returnScreen){
        try{
            // Присваиваем свойствам значения аргументов
            this.store = store;
            this.returnScreen = returnScreen;
            
            // Создание интерфейса
            infoForm = new javax.microedition.lcdui.Form("Информация");
            infoForm.addCommand(backCommand);
            infoForm.setCommandListener(this);
            // The maximum of 100 is replaced by the selected-file count before each download run.
            progressGauge = new javax.microedition.lcdui.Gauge("Файл", false, 100, 0);
            loadForm = new javax.microedition.lcdui.Form("Загрузка");
            loadForm.append(progressGauge);
            // With an IMPLICIT list, activating an item delivers List.SELECT_COMMAND to
            // commandAction, which is used here as the selection toggle.
            levelList = new javax.microedition.lcdui.List("Уровни", javax.microedition.lcdui.List.IMPLICIT);
            levelList.addCommand(infoCommand);
            levelList.addCommand(backCommand);
            levelList.addCommand(okCommand);
            levelList.setCommandListener(this);
            
            // Вектор с указателями на загруженные с сервера уровни
            levels = new java.util.Vector();
            // Вектор указателей на уровни, выбранные для загрузки
            selectedLevels = new java.util.Vector();
            // Иконка для выбраных уровней
            selectedIcon = javax.microedition.lcdui.Image.createImage("/sel.png");
        }catch(Exception e){
            e.printStackTrace();
        }
    }
    // Вход в режим загрузки уровней
    public final void loadLevels(){
        Micro.display.setCurrent(Micro.waitCanvas);
        fetchLevelList();
    }
    // Скачивание списка уровней
    private void fetchLevelList(){
        Micro.display.setCurrent(Micro.waitCanvas);
        // Network I/O runs on its own thread so the UI event thread that calls commandAction is
        // never blocked, and results reach the screen only through Micro.display.setCurrent.
        new Thread(){
            public final void run(){
                javax.microedition.io.HttpConnection c = null;
                java.io.DataInputStream is = null;
                try{
                    // Скачиваем список уровней
                    System.out.println("Подключение к gdonline ...");
                    Micro.waitCanvas.setText("Подключение...");
                    c = (javax.microedition.io.HttpConnection) javax.microedition.io.Connector.open("http://levels.example/gdonlinelist2.php");
                    is = c.openDataInputStream();
                    // Проверяем подпись
                    String signature = readLine(is);
                    System.out.println(signature);
                    // Only an exact match passes. An empty stream gives "" and fails, showing the
                    // error and returning to returnScreen, and the finally block still closes the
                    // stream.
                    if(!signature.equals("gdonline 1.1")){
                        javax.microedition.lcdui.Alert alert = new javax.microedition.lcdui.Alert("Ошибка", "Неизвестная версия сервера", null, null);
                        Micro.display.setCurrent(alert, returnScreen);
                        return;
                    }
                    Micro.waitCanvas.setText("gdonline 1.1 binary");
                    // Читаем количество уровней
                    int numLevels = readInt(is);
                    // Example: a count of 5 parses 4 records. A count of 0 becomes -1, the loop
                    // body never runs, and the list ends up empty.
                    numLevels--; // Последняя запись не читается
                    Micro.waitCanvas.setText(numLevels + "Уровни");
                    System.out.println(numLevels);
                    // Список временно сбрасываем
                    levels.removeAllElements();
                    // Читаем данные об уровне
                    Micro.waitCanvas.setText("Разбор списка...");
                    // Each record is a 4-byte size, a NUL-terminated name with %XX escapes, and a
                    // NUL-terminated file stem. Spaces in the stem become %20 and it is wrapped in
                    // a fixed prefix and a ".mrg.mid" suffix, so the stem "my level" ends in
                    // "my%20level.mrg.mid".
                    for(int i = 0; i < numLevels; i++){
                        // Читаем данные
                        LevelEntry ent = new LevelEntry();
                        ent.size = readInt(is);
                        ent.name = urlDecode(readCString(is));
                        ent.url = urlEncode(readCString(is));
                        ent.url = "http://levels.example/downloads/levels/" + ent.url + ".mrg.mid";
                        // A placeholder that the info form shows as "Added"; nothing in this class
                        // changes it afterwards.
                        ent.status = "неизвестный";
                        // Добавляем в список
                        levels.addElement(ent);
                        Micro.waitCanvas.setSubText(i + "из " + numLevels);
                    }
                    Micro.waitCanvas.setSubText("Почти готово ...");
                    // Сбрасываем список
                    levelList.deleteAll();
                    // Отображаем часть информации о уровне
                    for(int i = 0; i < levels.size(); i++){
                        // Получаем указатель на уровень
                        LevelEntry ent = (LevelEntry) levels.elementAt(i);
                        // Добавляем в список
                        levelList.append(ent.name, null);
                    }
                    // Показываем список уровней
                    Micro.display.setCurrent(levelList);
                }catch(Exception e){
                    // Ошибка ...
                    e.printStackTrace();
                    // Every parse or network failure ends here, including a malformed %XX escape
                    // in a name, and the alert then returns to returnScreen instead of the list.
                    javax.microedition.lcdui.Alert alert = new javax.microedition.lcdui.Alert("Ошибка", e.toString() + ":" + e.getMessage(), null, null);
                    Micro.display.setCurrent(alert, returnScreen);
                }finally{
                    // Runs on every path, including the early return after a bad signature.
                    Micro.waitCanvas.hide();
                    // Закрываем поток и соединение при любом исходе
                    try{
                        if(is != null){
                            is.close();
                        }
                        if(c != null){
                            c.close();
                        }
                    }catch(java.io.IOException e){
                        e.printStackTrace();
                    }
                }
            }
        }.start();
    }
    // Обработчик событий
    public final void commandAction(javax.microedition.lcdui.Command c, javax.microedition.lcdui.Displayable s){
        if(s == levelList){
            // Список уровней
            if(c == okCommand){
                // Показать окно подтверждения
                // Подсчитываем общий размер выбранных уровней
                selectedLevels.removeAllElements();
                // Example: if two items sized 1200 and 800 are marked, selectedLevels gets 2
                // entries and totalSize is 2000.
                int totalSize = 0;
                for(int i = 0; i < levelList.size(); i++){
                    // The icon is the only selection state, and index i finds the same entry in
                    // levels because the list was filled in levels order.
                    if(levelList.getImage(i) != null){
                        selectedLevels.addElement(levels.elementAt(i));
                        totalSize += ((LevelEntry) levels.elementAt(i)).size;
                    }
                }
                // Создаем окно подтверждения
                confirmAlert = new javax.microedition.lcdui.Alert("Подтвердить", "" + selectedLevels.size() + " общий размер выбранных файлов " + totalSize + ". Действительно загрузить?", null, null);
                confirmAlert.addCommand(okCommand);
                confirmAlert.addCommand(backCommand);
                // The alert gets this listener so that its OK and Back arrive in commandAction
                // under the confirmAlert branch.
                confirmAlert.setCommandListener(this);
                Micro.display.setCurrent(confirmAlert);
            }else if(c == javax.microedition.lcdui.List.SELECT_COMMAND){
                // Пользователь выбрал уровень
                // Получаем выбранный уровень
                int i = levelList.getSelectedIndex();
                if(i < 0){
                    return; // Ничего не выбрано
                }
                // Проверяем на наличие иконки
                if(levelList.getImage(i) != null){
                    // Снимаем выбор
                    levelList.set(i, levelList.getString(i), null);
                }else{
                    // Toggle: an unmarked item gets selectedIcon and a marked one loses it,
                    // keeping the item's text.
                    levelList.set(i, levelList.getString(i), selectedIcon);
                }
            }else if(c == infoCommand){
                // Отображаем информацию о уровне
                // Получаем номер выбранного уровня
                int i = levelList.getSelectedIndex();
                if(i < 0){
                    return; // Ничего не выбрано
                }
                // Получаем указатель на уровень
                LevelEntry ent = (LevelEntry) levels.elementAt(i);
                // Очищаем форму
                infoForm.deleteAll();
                // Заносим всю информацию
                infoForm.append("Имя: " + ent.name + "\n");
                infoForm.append("Добавлено: " + ent.status + "\n");
                infoForm.append("Размер: " + ent.size);
                // Показываем форму
                Micro.display.setCurrent(infoForm);
            }else if(c == backCommand){
                // Выходим !!!
                Micro.display.setCurrent(returnScreen);
            }
        }else if(s == infoForm){
            // Информация о уровне
            if(c == backCommand){
                // Показываем список уровеней
                Micro.display.setCurrent(levelList);
            }
        }else if(s == confirmAlert){
            // Окно подтверждения скачивания
            if(c == okCommand){
                // Показываем окно загрузки
                Micro.display.setCurrent(loadForm);
                // The maximum is at least 1, so an empty selection still gives a valid gauge.
                // Example: 3 files give a maximum of 3, and the value is set to 0, 1 and 2 before
                // each file.
                progressGauge.setMaxValue(Math.max(selectedLevels.size(), 1));
                progressGauge.setValue(0);
                // Скачиваем уровни
                new Thread(){
                    // Downloads run one after another and stop at the first failure, and files
                    // already written stay in the store.
                    public final void run(){
                        javax.microedition.io.HttpConnection c = null;
                        java.io.DataInputStream is = null;
                        // -1 means no store handle is open. It is reset after each close so the
                        // catch block closes only a handle that is still open.
                        int fid = -1;
                        try{
                            System.out.println("Загрузка" + selectedLevels.size() + "файлы:");
                            for(int i = 0; i < selectedLevels.size(); i++){
                                LevelEntry ent = (LevelEntry) selectedLevels.elementAt(i);
                                System.out.print("Загрузка" + ent.url + "...");
                                // Подгатавливаем отображаемое имя файла загрузки
                                String displayName = ent.url;
                                // Example: ".../my%20level.mrg.mid" becomes "my%20level.mrg.mid",
                                // then "my%20level.mrg", and after decoding "my level.mrg".
                                displayName = displayName.substring(displayName.lastIndexOf('/') + 1, displayName.length());
                                if(displayName.endsWith(".mid")){
                                    displayName = displayName.substring(0, displayName.length() - 4);
                                }
                                // Decoding turns %20 back into spaces, so the stored name matches
                                // the catalogue stem.
                                displayName = urlDecode(displayName);
                                progressGauge.setLabel(displayName);
                                progressGauge.setValue(i);
                                // Начинаем загрузку
                                c = (javax.microedition.io.HttpConnection) javax.microedition.io.Connector.open(ent.url);
                                is = c.openDataInputStream();
                                System.out.println("OK");
                                // Reads exactly the size given in the catalogue; the HTTP response
                                // length is not consulted.
                                byte[] buf = readBytes(is, ent.size);
                                // Сохраняем
                                fid = store.open(Micro.sDownloads + displayName, 2);
                                store.write(fid, buf, buf.length);
                                store.close(fid);
                                fid = -1;
                                // Сбарсываем потоки
                                is.close();
                                c.close();
                            }
                            // Показываем, что все загружено
                            javax.microedition.lcdui.Alert alert = new javax.microedition.lcdui.Alert("Успех", "Готово", null, null);
                            Micro.display.setCurrent(alert, returnScreen);
                        }catch(Exception e){
                            // Ошибка во время загрузок
                            System.out.println(e);
                            javax.microedition.lcdui.Alert alert = new javax.microedition.lcdui.Alert("Ошибка", e.toString() + ": " + e.getMessage(), null, null);
                            // A failure goes back to levelList so the user can pick and retry,
                            // while success goes to returnScreen.
                            Micro.display.setCurrent(alert, levelList);
                            e.printStackTrace();
                            // Закрываем то, что осталось открытым
                            try{
                                if(fid >= 0){
                                    store.close(fid);
                                }
                                if(is != null){
                                    is.close();
                                }
                                if(c != null){
                                    c.close();
                                }
                            }catch(Exception ex){
                                ex.printStackTrace();
                            }
                        }
                    }
                }.start();
            }else if(c == backCommand){
                // Показываем список
                Micro.display.setCurrent(levelList);
            }
        }
    }
    // Считывание строки из потока
    public static String readLine(java.io.InputStream in) throws java.io.IOException{
        // Reads bytes until '\n' or end of stream, dropping the newline but keeping any '\r'. Each
        // byte becomes one char, so multi-byte text is not decoded, and an empty stream yields "".
        String result = "";
        while(true){
            int data = in.read();
            if(data == '\n'){
                break;
            }else if(data == -1){
                break;
            }else{
                result += (char) data;
            }
        }
        return result;
    }
    // Считывание заданного числа байт по частям
    private static byte[] readBytes(java.io.InputStream in, int size) throws java.io.IOException{
        // A negative size from the catalogue is rejected before any buffer is allocated.
        if(size < 0){
            throw new java.io.IOException("Неверный размер файла: " + size);
        }
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        // The chunk is between 1 and 4096 bytes. For size 0 it has length 1, the loop is skipped,
        // and an empty array is returned.
        byte[] chunk = new byte[Math.min(Math.max(size, 1), 4096)];
        int remaining = size;
        while(remaining > 0){
            // The read never asks for more than remains, so bytes after the file are not consumed.
            int n = in.read(chunk, 0, Math.min(remaining, chunk.length));
            // A stream that ends early throws instead of returning a short array.
            if(n < 0){
                throw new java.io.EOFException();
            }
            out.write(chunk, 0, n);
            remaining -= n;
        }
        return out.toByteArray();
    }
    // Считывание строки, оканчивающейся нулевым байтом
    public static String readCString(java.io.InputStream in) throws java.io.IOException{
        // Same scheme as readLine, but the terminator is a 0 byte, which is consumed and not
        // stored. End of stream also ends the string.
        String result = "";
        while(true){
            int data = in.read();
            if(data == 0){
                break;
            }else if(data == -1){
                break;
            }else{
                result += (char) data;
            }
        }
        return result;
    }
    // Читаем целое 32 бита (старший байт первым)
    public static int readInt(java.io.InputStream in) throws java.io.IOException{
        // Big-endian: the bytes 00 00 01 2C give 300.
        return ((in.read() & 0xff) << 24) |
                ((in.read() & 0xff) << 16) |
                ((in.read() & 0xff) << 8) | 
                (in.read() & 0xff);
    } 
    // Декодим последовательности %XX, например 'малчик%21' в 'малчик!'
    public static String urlDecode(String encodedText){
        // Each "%XX" is replaced by the char whose code is hex XX, and every other char is copied
        // unchanged. Example: "a%21b" becomes "a!b".
        String decodedText = "";
        for(int i = 0; i < encodedText.length(); i++) {
            char ch = encodedText.charAt(i);
            if(ch == '%'){
                // ++i runs before i + 2 is computed. With '%' at index 1, i becomes 2 and
                // substring(2, 4) is "21"; the i++ below then moves to 3, and the loop step moves
                // to 'b' at 4.
                decodedText += (char) Integer.parseInt(encodedText.substring(++i, i + 2), 16);
                i++;
            }else{
                decodedText += ch;
            }
        }
        return decodedText;
    }
    // Заменяет пробелы на %20
    public static String urlEncode(String decodedText){
        // Only spaces are encoded; every other character, including '%', passes through unchanged.
        String encodedText = "";
        for(int i = 0; i < decodedText.length(); i++){
            char ch = decodedText.charAt(i);
            if(ch == ' '){
                encodedText += "%20";
            }else{
                encodedText += ch;
            }
        }
        return encodedText;
    }
}
