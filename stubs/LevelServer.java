// Заглушка сервера уровней (http://levels.example/), которого здесь нет.
// Отдаёт список и файлы уровней из папки (*.mrg), читая её при каждом запросе.
// Запуск: java stubs/LevelServer.java <папка> <порт>; приложение ходит к ней через http.proxyHost/http.proxyPort.
public class LevelServer{
    public static void main(String[] args) throws Exception{
        java.io.File folder = new java.io.File(args[0]);
        com.sun.net.httpserver.HttpServer server = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", Integer.parseInt(args[1])), 0);
        // Список уровней: подпись, число записей (на одну больше - последняя клиентом не читается), записи
        server.createContext("/gdonlinelist2.php", exchange -> {
            java.io.ByteArrayOutputStream buf = new java.io.ByteArrayOutputStream();
            java.io.DataOutputStream out = new java.io.DataOutputStream(buf);
            java.io.File[] files = folder.listFiles((dir, name) -> name.endsWith(".mrg"));
            java.util.Arrays.sort(files);
            out.write("gdonline 1.1\n".getBytes("ISO-8859-1"));
            out.writeInt(files.length + 1);
            for(java.io.File file : files){
                String name = file.getName().substring(0, file.getName().length() - 4);
                out.writeInt((int) file.length());
                for(byte b : name.getBytes("ISO-8859-1")){
                    out.write(String.format("%%%02X", b & 0xff).getBytes("ISO-8859-1"));
                }
                out.write(0);
                out.write(name.getBytes("ISO-8859-1"));
                out.write(0);
            }
            send(exchange, 200, buf.toByteArray());
        });
        // Файлы уровней: <имя>.mrg.mid - это <имя>.mrg из папки
        server.createContext("/downloads/levels/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            java.io.File file = new java.io.File(folder, path.substring(path.lastIndexOf('/') + 1).replaceFirst("\\.mid$", ""));
            if(path.endsWith(".mrg.mid") && file.isFile()){
                send(exchange, 200, java.nio.file.Files.readAllBytes(file.toPath()));
            }else{
                send(exchange, 404, new byte[0]);
            }
        });
        server.start();
        System.out.println("LevelServer: " + folder + " on port " + args[1]);
    }
    static void send(com.sun.net.httpserver.HttpExchange exchange, int code, byte[] body) throws java.io.IOException{
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
