// Хранилище файлов: каждый файл - отдельное хранилище записей RMS
public class ResourceStore{
    // Открытые хранилища, номер в векторе - идентификатор файла
    public java.util.Vector stores = new java.util.Vector();

    // Открывает файл; режим 2 - запись: файл создаётся заново
    public int open(String name, int mode) throws javax.microedition.rms.RecordStoreException{
        // Only mode 2 removes an existing store, so a write always starts from zero records. Other
        // modes open with createIfNecessary false, and RMS then throws
        // RecordStoreNotFoundException for a missing name.
        if(mode == 2){
            try{
                javax.microedition.rms.RecordStore.deleteRecordStore(name);
            }catch(javax.microedition.rms.RecordStoreNotFoundException e){
                // Файла ещё нет
            }
        }
        // Ids are never reused, because open always appends. Two opens give 0 and 1, and a third
        // gives 2 even if 0 was closed.
        stores.addElement(javax.microedition.rms.RecordStore.openRecordStore(name, mode == 2));
        return stores.size() - 1;
    }
    // Записывает len байт из buf
    public void write(int fid, byte[] buf, int len) throws javax.microedition.rms.RecordStoreException{
        ((javax.microedition.rms.RecordStore) stores.elementAt(fid)).addRecord(buf, 0, len);
    }
    // Закрывает файл
    public void close(int fid) throws javax.microedition.rms.RecordStoreException{
        ((javax.microedition.rms.RecordStore) stores.elementAt(fid)).closeRecordStore();
        // The slot stays in place so that ids handed out later keep their positions in the vector.
        stores.setElementAt(null, fid);
    }
}
