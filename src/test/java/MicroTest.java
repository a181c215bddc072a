// Работа программы через Micro, запущенный как его запускает эмулятор, против заглушки сервера уровней
public class MicroTest{
    static java.io.File folder;
    static Process server;
    static String serverPort;
    static Micro micro;
    static LevelDownloader ld;

    @org.junit.BeforeClass
    public static void start() throws Exception{
        // Big Loop's 4 bytes include 0 and 0xff, to check that binary data survives the download.
        // Both files are 4 bytes long, the size the info and confirm tests expect.
        folder = java.nio.file.Files.createTempDirectory("levels").toFile();
        java.nio.file.Files.write(new java.io.File(folder, "Big Loop.mrg").toPath(), new byte[]{1, 0, 2, (byte) 0xff});
        java.nio.file.Files.write(new java.io.File(folder, "Hill.mrg").toPath(), "hill".getBytes("ISO-8859-1"));
        serverPort = "" + freePort();
        // The stub runs in a separate JVM, started from its source file with a path relative to
        // the working directory.
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/LevelServer.java", folder.getPath(), serverPort).inheritIO().start();
        // Connections are retried every 100 ms, about 300 times, which is roughly 30 s, before the
        // last IOException is rethrown.
        for(int i = 0; ; i++){
            try{
                new java.net.Socket("127.0.0.1", Integer.parseInt(serverPort)).close();
                break;
            }catch(java.io.IOException e){
                if(i > 300) throw e;
                Thread.sleep(100);
            }
        }
        // The application's HTTP requests go to this proxy host whatever host their URL names. The
        // port is set per test, so each test picks the stub, another socket or a closed port.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("java.awt.headless", "true");
        // RMS is kept in memory, and the system class loader makes the emulated Micro the same
        // class the test sees, so Micro.display and Micro.waitCanvas are shared.
        org.microemu.app.Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system", "Micro"});
        micro = (Micro) org.microemu.MIDletBridge.getCurrentMIDlet();
        ld = micro.levelDownloader;
    }

    @org.junit.AfterClass
    public static void stop(){
        server.destroy();
    }

    @org.junit.Before
    public void proxyToServer() throws Exception{
        // Some tests point the proxy elsewhere; this restores the stub. Waiting for mainForm also
        // proves the previous test left the app on the main screen.
        System.setProperty("http.proxyPort", serverPort);
        waitFor(micro.mainForm);
    }

    static int freePort() throws java.io.IOException{
        // The port was free when bound and has no listener after close, so connections to it are
        // refused. The error tests rely on this.
        java.net.ServerSocket s = new java.net.ServerSocket(0);
        s.close();
        return s.getLocalPort();
    }

    static void waitFor(javax.microedition.lcdui.Displayable d) throws InterruptedException{
        // Polling lasts at most 200 × 50 ms = 10 s. If the screen never appears, assertSame then
        // fails and reports the screen actually shown.
        for(int i = 0; i < 200 && Micro.display.getCurrent() != d; i++){
            Thread.sleep(50);
        }
        org.junit.Assert.assertSame(d, Micro.display.getCurrent());
    }

    // Окно с итогом остаётся, пока его не закроют, и после него виден экран next
    static javax.microedition.lcdui.Alert dismissAlert(javax.microedition.lcdui.Displayable next) throws InterruptedException{
        for(int i = 0; i < 200 && !(Micro.display.getCurrent() instanceof javax.microedition.lcdui.Alert); i++){
            Thread.sleep(10);
        }
        javax.microedition.lcdui.Alert alert = (javax.microedition.lcdui.Alert) Micro.display.getCurrent();
        // The alert must still be current after 200 ms, which shows that it waits to be closed
        // rather than timing out.
        Thread.sleep(200);
        org.junit.Assert.assertSame(alert, Micro.display.getCurrent());
        command(javax.microedition.lcdui.Alert.DISMISS_COMMAND, alert);
        waitFor(next);
        return alert;
    }

    // Команда, как её передаёт эмулятор: слушателю экрана
    static void command(javax.microedition.lcdui.Command c, javax.microedition.lcdui.Displayable d){
        // Going through the display access sends the command to the listener set on d, as a key
        // press would. Calling micro.commandAction would skip the listeners LevelDownloader sets
        // on its own screens.
        org.microemu.MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction(c, d);
    }

    static void loadList() throws InterruptedException{
        command(micro.levelsCommand, micro.mainForm);
        waitFor(ld.levelList);
    }

    // Окно подтверждения, как его видит пользователь, прежде чем нажать OK
    static void confirm() throws InterruptedException{
        command(ld.okCommand, ld.levelList);
        waitFor(ld.confirmAlert);
    }

    // OK в окне подтверждения; поток ждёт на selectedLevels, пока эмулятор (окно с итогом он показывает сразу,
    // а форму в очередь) не покажет форму загрузки
    static void startDownload() throws InterruptedException{
        // Holding this monitor keeps the download from finishing before loadForm has been seen.
        // Otherwise a fast download could replace it with the result alert, and waitFor would
        // fail.
        synchronized(ld.selectedLevels){
            command(ld.okCommand, ld.confirmAlert);
            waitFor(ld.loadForm);
        }
    }

    static void select(int i){
        // The entry is focused first, because SELECT_COMMAND acts on the selected index. The mark
        // icon toggles on each select.
        ld.levelList.setSelectedIndex(i, true);
        command(javax.microedition.lcdui.List.SELECT_COMMAND, ld.levelList);
    }

    @org.junit.Test
    public void startsOnMainScreen(){
        org.junit.Assert.assertSame(micro.mainForm, Micro.display.getCurrent());
    }

    @org.junit.Test
    public void listShowsEveryLevelAndBackGoesToMainScreen() throws Exception{
        loadList();
        org.junit.Assert.assertEquals(2, ld.levelList.size());
        // The stub sorts file names, so "Big Loop" comes before "Hill".
        org.junit.Assert.assertEquals("Big Loop", ld.levelList.getString(0));
        org.junit.Assert.assertEquals("Hill", ld.levelList.getString(1));
        command(ld.backCommand, ld.levelList);
        waitFor(micro.mainForm);
    }

    @org.junit.Test
    public void infoShowsNameStatusAndSize() throws Exception{
        loadList();
        ld.levelList.setSelectedIndex(0, true);
        command(ld.infoCommand, ld.levelList);
        waitFor(ld.infoForm);
        String info = "";
        for(int i = 0; i < ld.infoForm.size(); i++){
            info += ((javax.microedition.lcdui.StringItem) ld.infoForm.get(i)).getText();
        }
        // The name and the size of 4 come from the stub's list record for Big Loop.
        org.junit.Assert.assertEquals("Имя: Big Loop\nДобавлено: неизвестный\nРазмер: 4", info);
        command(ld.backCommand, ld.infoForm);
        waitFor(ld.levelList);
        command(ld.backCommand, ld.levelList);
    }

    @org.junit.Test
    public void selectTogglesMarkAndConfirmCountsChosenLevels() throws Exception{
        loadList();
        select(0);
        select(1);
        org.junit.Assert.assertSame(ld.selectedIcon, ld.levelList.getImage(1));
        // Selecting Hill a second time clears its mark. Only Big Loop stays chosen, which gives
        // the count 1 and the total 4 checked below.
        select(1);
        org.junit.Assert.assertNull(ld.levelList.getImage(1));
        confirm();
        org.junit.Assert.assertTrue(ld.confirmAlert.getString(), ld.confirmAlert.getString().startsWith("1 общий размер выбранных файлов 4."));
        command(ld.backCommand, ld.confirmAlert);
        waitFor(ld.levelList);
        command(ld.backCommand, ld.levelList);
    }

    @org.junit.Test
    public void downloadSavesServedBytes() throws Exception{
        loadList();
        select(0);
        select(1);
        confirm();
        startDownload();
        org.junit.Assert.assertEquals("Готово", dismissAlert(micro.mainForm).getString());
        // Each file is saved under Micro.sDownloads plus its name. Record 1, the first record of
        // the new store, holds exactly the served bytes.
        javax.microedition.rms.RecordStore rs = javax.microedition.rms.RecordStore.openRecordStore(Micro.sDownloads + "Big Loop.mrg", false);
        org.junit.Assert.assertArrayEquals(new byte[]{1, 0, 2, (byte) 0xff}, rs.getRecord(1));
        rs.closeRecordStore();
        rs = javax.microedition.rms.RecordStore.openRecordStore(Micro.sDownloads + "Hill.mrg", false);
        org.junit.Assert.assertArrayEquals("hill".getBytes("ISO-8859-1"), rs.getRecord(1));
        rs.closeRecordStore();
    }

    @org.junit.Test
    public void downloadErrorIsShownThenList() throws Exception{
        loadList();
        select(0);
        confirm();
        // The list has already come from the stub, so only the download hits the closed port. Its
        // error alert returns to the list, not to the main screen.
        System.setProperty("http.proxyPort", "" + freePort());
        startDownload();
        org.junit.Assert.assertEquals("Ошибка", dismissAlert(ld.levelList).getTitle());
        // Going back leaves mainForm current, which the next test's setup waits for.
        command(ld.backCommand, ld.levelList);
    }

    @org.junit.Test
    public void downloadOfNoLevelsEndsWithDone() throws Exception{
        loadList();
        // With nothing selected, confirm and download still go through and end with the same
        // "Готово" as a real download.
        confirm();
        startDownload();
        org.junit.Assert.assertEquals("Готово", dismissAlert(micro.mainForm).getString());
    }

    // Список от другого сервера: ответ reply уходит, когда эмулятор (окно с итогом он показывает сразу,
    // а экран ожидания в очередь) покажет экран ожидания; возвращает соединение с приложением
    static java.net.Socket serveList(String reply) throws Exception{
        // A throwaway socket stands in for the proxy, so the test controls the raw reply. A single
        // read of up to 4096 bytes takes in the request before replying.
        java.net.ServerSocket other = new java.net.ServerSocket(0);
        System.setProperty("http.proxyPort", "" + other.getLocalPort());
        command(micro.levelsCommand, micro.mainForm);
        java.net.Socket s = other.accept();
        other.close();
        s.getInputStream().read(new byte[4096]);
        waitFor(Micro.waitCanvas);
        s.getOutputStream().write(reply.getBytes("ISO-8859-1"));
        return s;
    }

    @org.junit.Test
    public void otherSignatureIsRefused() throws Exception{
        // The signature "gdonline 1.0" differs from the stub's "gdonline 1.1", and the list is
        // refused with this message.
        serveList("HTTP/1.0 200 OK\r\n\r\ngdonline 1.0\n").close();
        org.junit.Assert.assertEquals("Неизвестная версия сервера", dismissAlert(micro.mainForm).getString());
    }

    @org.junit.Test
    public void failedListClosesConnection() throws Exception{
        java.net.Socket s = serveList("HTTP/1.0 404 Not Found\r\n\r\n");
        s.setSoTimeout(2000);
        // read returns -1 only after the app has closed its side. If it keeps the socket open, the
        // 2 s timeout throws and the test fails.
        org.junit.Assert.assertEquals(-1, s.getInputStream().read());
        s.close();
        dismissAlert(micro.mainForm);
    }

    // Отказ в соединении: поток ждёт в printStackTrace на System.err, пока не виден экран ожидания
    @org.junit.Test
    public void serverDownGivesErrorAlert() throws Exception{
        System.setProperty("http.proxyPort", "" + freePort());
        // The lock is released after waitFor, letting the failing thread print its stack trace and
        // then show the error alert.
        synchronized(System.err){
            command(micro.levelsCommand, micro.mainForm);
            waitFor(Micro.waitCanvas);
        }
        org.junit.Assert.assertEquals("Ошибка", dismissAlert(micro.mainForm).getTitle());
    }
}
