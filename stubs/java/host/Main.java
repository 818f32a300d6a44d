// Host: the command-line runner (the start). It reads a script, one command a line ("#" starts
// a comment), and prints the journal as it goes. See the README for the commands.
package host;

import kd.bos.mvc.list.ListView;
import kd.bos.form.MessageBoxResult;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import com.alibaba.fastjson.JSONArray;

public final class Main {

    private final Host host = new Host(true);

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("usage: host.Main <script.txt>");
            System.exit(2);
        }
        Main main = new Main();
        int failures = 0;
        for (String line : Files.readAllLines(Paths.get(args[0]), StandardCharsets.UTF_8)) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            try {
                main.run(line.split("\\s+", 3));
            } catch (RuntimeException e) {
                failures++;
                System.out.println("! " + e);
            }
        }
        System.exit(failures == 0 ? 0 : 1);
    }

    private void run(String[] words) {
        String arg = words.length > 1 ? words[1] : null;
        String rest = words.length > 2 ? words[2] : null;
        switch (words[0]) {
            case "data":
                host.data(arg);
                break;
            case "setting":
                host.setting(arg, rest);
                break;
            case "open":
                host.open(arg, rest == null ? null : value(rest));
                break;
            case "set":
                set(arg, rest);
                break;
            case "op":
                page().op(arg);
                break;
            case "show":
                show(arg);
                break;
            case "store":
                for (Map<String, Object> row : Store.rows(arg)) {
                    System.out.println("  " + JSON.toJSONString(row));
                }
                break;
            case "answer":
                page().answer(MessageBoxResult.valueOf(arg));
                break;
            case "importbill":
                importData(arg, rest);
                break;
            case "row":
                page().row(arg, Integer.parseInt(rest));
                break;
            case "f7":
                page().f7(arg);
                break;
            case "close":
                page().close();
                break;
            case "list":
                host.list(arg);
                break;
            case "select":
                select(words);
                break;
            case "link":
                ((ListPage) page()).link(arg, Integer.parseInt(rest));
                break;
            case "click":
                (rest == null ? page() : host.find(rest)).click(arg);
                break;
            case "import":
                host.importData(arg, rest);
                break;
            case "param":
                host.param(arg, value(rest));
                break;
            case "item":
                page().item(arg, rest);
                break;
            case "node":
                page().node(arg, rest);
                break;
            case "focus":
                host.focus(arg);
                break;
            case "child":
                host.child(arg, rest == null ? null : value(rest));
                break;
            case "tab":
                page().tab(arg, rest);
                break;
            case "lookup":
                host.lookup(arg);
                break;
            case "openapp":
                String[] form = rest.split("\\s+");
                host.openApp(arg, form[0], form.length > 1 ? value(form[1]) : null);
                break;
            case "cache":
                System.out.println("  " + arg + " = " + (rest == null ? page() : host.find(rest)).getPageCache().get(arg));
                break;
            default:
                throw new IllegalArgumentException("unknown command " + words[0]);
        }
    }

    /** set <field> <value> [<row>]: the value is JSON where it parses, else plain text. */
    private void set(String field, String rest) {
        List<String> parts = Arrays.asList(rest.split("\\s+"));
        String last = parts.get(parts.size() - 1);
        if (parts.size() > 1 && last.matches("\\d+")) {
            page().set(field, value(rest.substring(0, rest.lastIndexOf(last)).trim()), Integer.parseInt(last));
        } else {
            page().set(field, value(rest));
        }
    }

    private void show(String field) {
        if (field != null) {
            Object value = page().getModel().getValue(field);
            System.out.println("  " + field + " = "
                + (value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value));
            return;
        }
        DynamicObject data = page().getModel().getDataEntity();
        data.getDataEntityType().getProperties().forEach(p -> {
            Object value = data.get(p.getName());
            System.out.println("  " + p.getName() + " = "
                + (value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value));
        });
    }

    private Page page() {
        if (host.current() == null) {
            throw new IllegalStateException("no page is open");
        }
        return host.current();
    }

    private static Object value(String text) {
        try {
            return JSON.parse(text);
        } catch (RuntimeException e) {
            return text;
        }
    }

    /** import <formId> <values-json> [<option-json>]: an imported bill. */
    private void importData(String formId, String rest) {
        JSONArray parts = JSON.parseArray("[" + rest.replaceFirst("}\\s*\\{", "},{") + "]");
        host.importData(formId, parts.getJSONObject(0),
            parts.size() > 1 ? parts.getJSONObject(1) : new com.alibaba.fastjson.JSONObject());
    }

    /** select <pk>... in a list, or select <list control> <pk>... on a form. */
    private void select(String[] words) {
        List<String> args = Arrays.asList(String.join(" ", Arrays.copyOfRange(words, 1, words.length)).split("\\s+"));
        if (page() instanceof ListView) {
            ((ListView) page()).select(args.stream().map(Main::value).toArray());
        } else {
            page().select(args.get(0), args.subList(1, args.size()).stream().map(Main::value).toArray());
        }
    }
}
