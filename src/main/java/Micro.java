// Мидлет: запуск программы и главный экран
public class Micro extends javax.microedition.midlet.MIDlet implements javax.microedition.lcdui.CommandListener{
    // Префикс имён, под которыми сохраняются скачанные уровни
    public static final String sDownloads = "levels/";
    // Дисплей
    public static javax.microedition.lcdui.Display display;
    // Экран ожидания
    public static WaitCanvas waitCanvas;
    // Команды главного экрана
    public javax.microedition.lcdui.Command levelsCommand = new javax.microedition.lcdui.Command("Уровни", javax.microedition.lcdui.Command.SCREEN, 1);
    public javax.microedition.lcdui.Command exitCommand = new javax.microedition.lcdui.Command("Выход", javax.microedition.lcdui.Command.EXIT, 1);
    // Главный экран
    public javax.microedition.lcdui.Form mainForm;
    // Загрузчик уровней
    public LevelDownloader levelDownloader;

    public void startApp(){
        // The platform calls startApp again when it resumes the MIDlet after pauseApp. This check
        // keeps a second call from building new screens and a second LevelDownloader.
        if(mainForm != null){
            return; // Уже запущено
        }
        // display and waitCanvas are static so that code outside this instance can reach them
        // through the class. The tests compare Micro.display.getCurrent() against
        // Micro.waitCanvas.
        display = javax.microedition.lcdui.Display.getDisplay(this);
        waitCanvas = new WaitCanvas();
        mainForm = new javax.microedition.lcdui.Form("Главное меню");
        mainForm.addCommand(levelsCommand);
        mainForm.addCommand(exitCommand);
        mainForm.setCommandListener(this);
        // mainForm is handed over as the screen to come back to. The tests expect it after a
        // finished download and after a failed or refused list.
        levelDownloader = new LevelDownloader(new ResourceStore(), mainForm);
        display.setCurrent(mainForm);
    }
    public void pauseApp(){
    }
    public void destroyApp(boolean unconditional){
    }
    // Обработчик команд главного экрана
    public void commandAction(javax.microedition.lcdui.Command c, javax.microedition.lcdui.Displayable s){
        if(c == levelsCommand){
            // The tests show what follows: the wait canvas appears, then the level list or an
            // error alert.
            levelDownloader.loadLevels();
        }else if(c == exitCommand){
            // destroyApp is empty, so exiting frees nothing itself. It only ends the MIDlet
            // through notifyDestroyed.
            destroyApp(true);
            notifyDestroyed();
        }
    }
}
