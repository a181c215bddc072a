// Класс для описания данных об уровне в списке
public class LevelEntry{
    // Имя
    public String name;

    // Размер файла в байтах
    public int size;

    // Статус файла, показывается как «Добавлено»
    public String status;

    // Ссылка для скачивания
    public String url;

}
