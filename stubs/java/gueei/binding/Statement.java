// Stand-in for the Android-Binding library (gueei.binding), written from this app's calls.
package gueei.binding;

import android.content.Context;
import android.util.Log;
import android.view.View;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Resolves a binding statement to an observable: Prop, Prop.Sub, $parent.Prop, ., 'literal',
 * numbers, true/false, @type/name resource ids and CONV(arg, ...) converters (the app's
 * viewmodels.converters package first, then NOT, AND, OR, EQUAL, IF). Returns null, after logging,
 * for a name that cannot be resolved.
 */
final class Statement {
    private static final String CONVERTERS = "com.selnovio.fiberizer.viewmodels.converters.";

    private Statement() {
    }

    static IObservable<?> resolve(Context context, String statement, Object model, Object parentModel) {
        String s = statement.trim();
        int open = s.indexOf('(');
        if (s.equals(".")) {
            return new Constant(model);
        } else if (s.length() > 1 && s.startsWith("'") && s.endsWith("'")) {
            return new Constant(s.substring(1, s.length() - 1));
        } else if (s.startsWith("@")) {
            return new Constant(resourceId(context, s));
        } else if (s.matches("-?\\d+")) {
            return new Constant(Integer.valueOf(s));
        } else if (s.matches("-?\\d*\\.\\d+")) {
            return new Constant(Float.valueOf(s));
        } else if (s.equals("true") || s.equals("false")) {
            return new Constant(Boolean.valueOf(s));
        } else if (open > 0 && s.endsWith(")")) {
            List<String> argStatements = splitArguments(s.substring(open + 1, s.length() - 1));
            IObservable<?>[] args = new IObservable<?>[argStatements.size()];
            for (int i = 0; i < args.length; i++) {
                args[i] = resolve(context, argStatements.get(i), model, parentModel);
                if (args[i] == null) {
                    return null;
                }
            }
            return converter(s.substring(0, open).trim(), args);
        } else if (s.startsWith("$parent.")) {
            return path(s.substring(8), parentModel, model);
        }
        return path(s, model, null);
    }

    static int resourceId(Context context, String reference) {
        String name = reference.substring(1);
        if (name.matches("\\d+")) {
            return Integer.parseInt(name);
        }
        int id = context.getResources().getIdentifier(name.startsWith("+") ? name.substring(1) : name,
                null, context.getPackageName());
        if (id == 0) {
            Log.w("Binder", "no resource " + reference);
        }
        return id;
    }

    /**
     * Walks the public fields (inherited ones too) named by the dotted path. An observable met on
     * the way is read once, now. A command read through $parent gets the row's model as args[0].
     */
    private static IObservable<?> path(String path, Object owner, final Object rowModel) {
        String[] names = path.split("\\.");
        Object value = owner;
        for (int i = 0; i < names.length; i++) {
            if (value instanceof IObservable && !(value instanceof IObservableCollection)) {
                value = ((IObservable<?>) value).get();
            }
            if (value == null) {
                Log.w("Binder", "cannot resolve " + path + ": null before " + names[i]);
                return null;
            }
            try {
                Field field = value.getClass().getField(names[i]);
                field.setAccessible(true);
                value = field.get(value);
            } catch (NoSuchFieldException | IllegalAccessException | RuntimeException e) {
                Log.w("Binder", "unknown property " + names[i] + " in " + value.getClass().getName());
                return null;
            }
        }
        if (value instanceof IObservable) {
            return (IObservable<?>) value;
        }
        if (value instanceof Command && rowModel != null) {
            final Command command = (Command) value;
            value = new Command() {
                @Override
                public void Invoke(View view, Object... args) {
                    Object[] withRow = new Object[args.length + 1];
                    withRow[0] = rowModel;
                    System.arraycopy(args, 0, withRow, 1, args.length);
                    command.InvokeCommand(view, withRow);
                }
            };
        }
        return new Constant(value);
    }

    private static IObservable<?> converter(String name, IObservable<?>[] args) {
        try {
            Class<?> type = Class.forName(CONVERTERS + name);
            Constructor<?> constructor = type.getConstructor(IObservable[].class);
            return (IObservable<?>) constructor.newInstance((Object) args);
        } catch (ClassNotFoundException e) {
            switch (name) {
                case "NOT":
                case "AND":
                case "OR":
                case "EQUAL":
                case "IF":
                    return new BuiltIn(name, args);
                default:
                    Log.w("Binder", "unknown converter " + name);
                    return null;
            }
        } catch (ReflectiveOperationException | RuntimeException e) {
            Log.w("Binder", "converter " + name + " failed", e);
            return null;
        }
    }

    private static List<String> splitArguments(String text) {
        List<String> result = new ArrayList<>();
        int depth = 0;
        int start = 0;
        boolean quoted = false;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\'') {
                quoted = !quoted;
            } else if (!quoted && c == '(') {
                depth++;
            } else if (!quoted && c == ')') {
                depth--;
            } else if (!quoted && depth == 0 && c == ',') {
                result.add(text.substring(start, i));
                start = i + 1;
            }
        }
        if (!text.trim().isEmpty()) {
            result.add(text.substring(start));
        }
        return result;
    }

    static boolean truthy(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        } else if (value instanceof Number) {
            return ((Number) value).doubleValue() != 0;
        } else if (value instanceof CharSequence) {
            return ((CharSequence) value).length() > 0;
        }
        return value != null;
    }

    private static final class BuiltIn extends Converter<Object> {
        private final String name;

        BuiltIn(String name, IObservable<?>[] args) {
            super(Object.class, args);
            this.name = name;
        }

        @Override
        public Object calculateValue(Object... args) {
            switch (name) {
                case "NOT":
                    return !truthy(args[0]);
                case "AND":
                    for (Object arg : args) {
                        if (!truthy(arg)) {
                            return false;
                        }
                    }
                    return true;
                case "OR":
                    for (Object arg : args) {
                        if (truthy(arg)) {
                            return true;
                        }
                    }
                    return false;
                case "EQUAL":
                    if (args[0] instanceof Number && args[1] instanceof Number) {
                        return ((Number) args[0]).doubleValue() == ((Number) args[1]).doubleValue();
                    } else if (args[0] instanceof String || args[1] instanceof String) {
                        return String.valueOf(args[0]).equals(String.valueOf(args[1]));
                    }
                    return args[0] == null ? args[1] == null : args[0].equals(args[1]);
                default: // IF(condition, then[, else])
                    return truthy(args[0]) ? args[1] : (args.length > 2 ? args[2] : null);
            }
        }
    }

    /** A value read once at bind time: literals, resource ids, commands and plain fields. */
    private static final class Constant implements IObservable<Object> {
        private final Object value;

        Constant(Object value) {
            this.value = value;
        }

        @Override
        public Object get() {
            return value;
        }

        @Override
        public void set(Object newValue) {
        }

        @Override
        public void subscribe(Observer observer) {
        }

        @Override
        public void unsubscribe(Observer observer) {
        }
    }
}
