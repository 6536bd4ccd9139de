// Stand-in for the app's notices API, which can't be had here: a small server on 127.0.0.1 that
// answers GET .../incidencias with the notices of stubs/data/avisos.jsonl (one JSON object a line)
// in force at the time of the request (inicio <= now <= fin), as {"data":[...]}, and serves the
// image files under stubs/data/img that their "imagen" points to.
package stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AvisosStub {
    private final Path datos;

    AvisosStub(Path datos) {
        this.datos = datos;
    }

    void atender(HttpExchange ex) throws IOException {
        String ruta = ex.getRequestURI().getPath();
        Path imagen = datos.resolveSibling("img").resolve(ruta.substring(ruta.lastIndexOf('/') + 1));
        if (ruta.endsWith("/incidencias")) {
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            if (auth == null || !auth.startsWith("Basic ")) {
                Servicios.enviar(ex, 401, "text/plain", "Unauthorized".getBytes(StandardCharsets.UTF_8));
            } else {
                String json = "{\"data\":[" + String.join(",", vigentes(LocalDateTime.now())) + "]}";
                Servicios.enviar(ex, 200, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
            }
        } else if (ruta.contains("/img/") && Files.isRegularFile(imagen)) {
            Servicios.enviar(ex, 200, "image/png", Files.readAllBytes(imagen));
        } else {
            Servicios.enviar(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The notices whose "inicio" and "fin" ("yyyy-MM-dd HH:mm") hold the given time. */
    List<String> vigentes(LocalDateTime ahora) throws IOException {
        String hora = ahora.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"));
        List<String> r = new ArrayList<>();
        for (String aviso : Files.readAllLines(datos, StandardCharsets.UTF_8)) {
            if (!aviso.isBlank() && campo(aviso, "inicio").compareTo(hora) <= 0 && campo(aviso, "fin").compareTo(hora) >= 0) {
                r.add(aviso);
            }
        }
        return r;
    }

    private static String campo(String aviso, String nombre) {
        Matcher m = Pattern.compile("\"" + nombre + "\"\\s*:\\s*\"([^\"]*)\"").matcher(aviso);
        return m.find() ? m.group(1) : "";
    }
}
