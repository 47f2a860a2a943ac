// Stand-in for the song server, which can't be had here. It serves one folder:
//   /list?...&page=N  the songs from record N on, PAGE_SIZE of them, as GBK text
//                     "name,iconURL,videoURL,name,iconURL,videoURL,...": a song is each <name>.mp4
//                     in the folder, in name order, and its icon is <name>.png beside it;
//   any other path    the file at that path in the folder: the videos, the icons, and the promo
//                     list at /tuiguang/tongyao_tuiguang.json.
// Run: java stubs/SongServer.java PORT FOLDER
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.Executors;

public class SongServer {

    static final int PAGE_SIZE = 10;

    public static void main(String[] args) throws IOException {
        final File folder = new File(args[1]);
        HttpServer server = HttpServer.create(new InetSocketAddress(Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            File file = new File(folder, path);
            if (path.equals("/list")) {
                send(exchange, 200, list(folder, exchange).getBytes("GBK"));
            } else if (file.isFile()) {
                send(exchange, 200, Files.readAllBytes(file.toPath()));
            } else {
                send(exchange, 404, new byte[0]);
            }
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("serving " + folder + " on port " + args[0]);
    }

    static String list(File folder, HttpExchange exchange) {
        int page = 0;
        String query = exchange.getRequestURI().getRawQuery();
        for (String param : query == null ? new String[0] : query.split("&")) {
            if (param.startsWith("page=")) {
                page = Integer.parseInt(param.substring(5));
            }
        }
        String[] videos = folder.list((dir, name) -> name.endsWith(".mp4"));
        Arrays.sort(videos);
        String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/";
        StringBuilder out = new StringBuilder();
        for (int i = page; i < videos.length && i < page + PAGE_SIZE; i++) {
            String name = videos[i].substring(0, videos[i].length() - 4);
            out.append(name).append(',').append(base).append(encode(name + ".png")).append(',')
                    .append(base).append(encode(videos[i])).append(',');
        }
        return out.toString();
    }

    static String encode(String fileName) {
        return URLEncoder.encode(fileName, StandardCharsets.UTF_8).replace("+", "%20");
    }

    static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(body);
        }
    }
}
