// Stand-in for the part of Mixin (as Fabric runs it) that applies accessor and invoker mixins: the mods'
// own code casts game objects to their @Accessor/@Invoker interfaces, so the stand-in game must make those
// casts hold. Started as a Java agent (-javaagent:stubs.jar, see README), it reads every mixin config that a
// fabric.mod.json on the class path lists, and as the target classes load it adds the interface and a method
// for each accessor (field get or set) and invoker (method or constructor call). Injections are not applied.
package net.fabricmc.loader.impl.launch;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TypeInsnNode;
import org.objectweb.asm.tree.VarInsnNode;

/**
 * Adds Mixin-style accessor and invoker methods to game classes as they load. premain first reads
 * each fabric.mod.json on the system class path, then each mixin config it lists, then each mixin
 * class those configs name. Each interface mixin's accessor and invoker methods are filed under
 * its targets in byTarget; static ones also map the interface to a target in staticOwners. Only
 * then is the transformer installed, so classes loaded before that stay unpatched. A target class
 * is made to implement the interfaces, with generated instance methods, and a mixin interface's
 * static methods are rewritten to reach the target's statics.
 */
public final class AccessorAgent implements ClassFileTransformer {

    /** One accessor or invoker method of a mixin interface. */
    private record Member(String mixin, MethodNode method, boolean invoker, String target) {}

    /** Target class (internal name) to the mixin interfaces and members it must get. */
    private final Map<String, List<Member>> byTarget = new HashMap<>();
    /** Mixin interface (internal name) to the target of its static members. */
    private final Map<String, String> staticOwners = new HashMap<>();

    public static void premain(String args, Instrumentation inst) throws IOException {
        AccessorAgent agent = new AccessorAgent();
        ClassLoader loader = ClassLoader.getSystemClassLoader();
        for (URL mod : Collections.list(loader.getResources("fabric.mod.json"))) {
            JsonObject json = read(mod.openStream()).getAsJsonObject();
            if (!json.has("mixins")) continue;
            for (JsonElement entry : json.getAsJsonArray("mixins")) {
                String config = entry.isJsonObject() ? entry.getAsJsonObject().get("config").getAsString() : entry.getAsString();
                InputStream in = loader.getResourceAsStream(config);
                if (in != null) agent.readConfig(read(in).getAsJsonObject(), loader);
            }
        }
        inst.addTransformer(agent);
    }

    private static JsonElement read(InputStream in) throws IOException {
        try (InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader);
        }
    }

    private void readConfig(JsonObject config, ClassLoader loader) throws IOException {
        String pkg = config.get("package").getAsString();
        // The client and server lists are both read whatever the environment type, unlike Mixin,
        // which applies each only on its own side.
        for (String side : new String[] {"mixins", "client", "server"}) {
            if (!config.has(side)) continue;
            for (JsonElement name : config.getAsJsonArray(side)) {
                String internal = (pkg + "." + name.getAsString()).replace('.', '/');
                try (InputStream in = loader.getResourceAsStream(internal + ".class")) {
                    if (in != null) readMixin(in.readAllBytes());
                }
            }
        }
    }

    private void readMixin(byte[] bytes) {
        ClassNode node = new ClassNode();
        new ClassReader(bytes).accept(node, ClassReader.SKIP_CODE);
        if ((node.access & Opcodes.ACC_INTERFACE) == 0) return;
        AnnotationNode mixin = annotation(node.visibleAnnotations, node.invisibleAnnotations, "Lorg/spongepowered/asm/mixin/Mixin;");
        if (mixin == null) return;
        List<String> targets = new ArrayList<>();
        for (int i = 0; i < mixin.values.size(); i += 2) {
            for (Object v : (List<?>) mixin.values.get(i + 1)) {
                targets.add(v instanceof Type t ? t.getInternalName() : ((String) v).replace('.', '/'));
            }
        }
        for (MethodNode method : node.methods) {
            AnnotationNode accessor = annotation(method.visibleAnnotations, method.invisibleAnnotations, "Lorg/spongepowered/asm/mixin/gen/Accessor;");
            AnnotationNode invoker = annotation(method.visibleAnnotations, method.invisibleAnnotations, "Lorg/spongepowered/asm/mixin/gen/Invoker;");
            if (accessor == null && invoker == null) continue;
            AnnotationNode a = accessor != null ? accessor : invoker;
            String target = value(a);
            if (target == null) target = inferName(method.name, invoker != null);
            for (String owner : targets) {
                byTarget.computeIfAbsent(owner, k -> new ArrayList<>()).add(new Member(node.name, method, invoker != null, target));
                if ((method.access & Opcodes.ACC_STATIC) != 0) staticOwners.put(node.name, owner);
            }
        }
    }

    private static AnnotationNode annotation(List<AnnotationNode> visible, List<AnnotationNode> invisible, String desc) {
        for (List<AnnotationNode> list : List.of(visible == null ? List.<AnnotationNode>of() : visible,
                invisible == null ? List.<AnnotationNode>of() : invisible)) {
            for (AnnotationNode a : list) if (a.desc.equals(desc)) return a;
        }
        return null;
    }

    private static String value(AnnotationNode a) {
        if (a.values == null) return null;
        for (int i = 0; i < a.values.size(); i += 2) {
            if (a.values.get(i).equals("value")) return (String) a.values.get(i + 1);
        }
        return null;
    }

    /** getFoo/isFoo/setFoo name the field foo; callFoo/invokeFoo the method foo, as Mixin infers them. */
    private static String inferName(String method, boolean invoker) {
        String name = method.contains("$") ? method.substring(method.lastIndexOf('$') + 1) : method;
        for (String prefix : invoker ? new String[] {"call", "invoke", "new", "create"} : new String[] {"get", "is", "set"}) {
            if (name.startsWith(prefix) && name.length() > prefix.length()) {
                String rest = name.substring(prefix.length());
                if (invoker && (prefix.equals("new") || prefix.equals("create"))) return "<init>";
                return Character.toLowerCase(rest.charAt(0)) + rest.substring(1);
            }
        }
        return name;
    }

    @Override
    public byte[] transform(ClassLoader loader, String name, Class<?> redefined, ProtectionDomain domain, byte[] bytes) {
        if (name == null) return null;
        try {
            if (byTarget.containsKey(name)) return patchTarget(name, bytes);
            if (staticOwners.containsKey(name)) return patchStatics(name, bytes);
        } catch (RuntimeException e) {
            System.err.println("[accessors] could not apply to " + name + ": " + e);
        }
        return null;
    }

    /** The target class implements the mixin interfaces, with a method for each instance member. */
    private byte[] patchTarget(String name, byte[] bytes) {
        ClassNode node = new ClassNode();
        new ClassReader(bytes).accept(node, 0);
        for (Member m : byTarget.get(name)) {
            if (!node.interfaces.contains(m.mixin)) node.interfaces.add(m.mixin);
            if ((m.method.access & Opcodes.ACC_STATIC) != 0) continue;
            // Two mods' accessors of the same name and descriptor (as core's and the menu's for the mouse
            // position) share one method.
            if (node.methods.stream().anyMatch(x -> x.name.equals(m.method.name) && x.desc.equals(m.method.desc))) continue;
            MethodNode method = new MethodNode(Opcodes.ACC_PUBLIC, m.method.name, m.method.desc, null, null);
            method.instructions = body(node, m, false);
            node.methods.add(method);
        }
        ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        node.accept(writer);
        return writer.toByteArray();
    }

    /** A mixin interface's static members get bodies that reach the target's statics. */
    private byte[] patchStatics(String name, byte[] bytes) {
        ClassNode mixin = new ClassNode();
        new ClassReader(bytes).accept(mixin, 0);
        String owner = staticOwners.get(name);
        ClassNode target = new ClassNode();
        try (InputStream in = ClassLoader.getSystemResourceAsStream(owner + ".class")) {
            new ClassReader(in).accept(target, ClassReader.SKIP_CODE);
        } catch (IOException | NullPointerException e) {
            return null;
        }
        for (Member m : byTarget.get(owner)) {
            if (!m.mixin.equals(name) || (m.method.access & Opcodes.ACC_STATIC) == 0) continue;
            for (MethodNode method : mixin.methods) {
                if (method.name.equals(m.method.name) && method.desc.equals(m.method.desc)) {
                    method.instructions = body(target, m, true);
                    method.tryCatchBlocks.clear();
                    method.localVariables = null;
                }
            }
        }
        ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        mixin.accept(writer);
        return writer.toByteArray();
    }

    private static InsnList body(ClassNode target, Member m, boolean isStatic) {
        InsnList code = new InsnList();
        Type desc = Type.getMethodType(m.method.desc);
        Type[] args = desc.getArgumentTypes();
        if (m.invoker && m.target.equals("<init>")) {
            code.add(new TypeInsnNode(Opcodes.NEW, target.name));
            code.add(new InsnNode(Opcodes.DUP));
            loadArgs(code, args, 0);
            code.add(new MethodInsnNode(Opcodes.INVOKESPECIAL, target.name, "<init>",
                    Type.getMethodDescriptor(Type.VOID_TYPE, args), false));
            code.add(new InsnNode(Opcodes.ARETURN));
            return code;
        }
        int first = isStatic ? 0 : 1;
        if (m.invoker) {
            // An invoker is bound to the first target method with the same name and argument
            // count, while Mixin matches the full descriptor, so overloads with equal counts may
            // bind differently here.
            MethodNode callee = target.methods.stream()
                    .filter(t -> t.name.equals(m.target) && Type.getArgumentTypes(t.desc).length == args.length)
                    .findFirst().orElseThrow(() -> new IllegalStateException("no method " + m.target));
            boolean calleeStatic = (callee.access & Opcodes.ACC_STATIC) != 0;
            if (!calleeStatic) code.add(new VarInsnNode(Opcodes.ALOAD, 0));
            loadArgs(code, args, first);
            int op = calleeStatic ? Opcodes.INVOKESTATIC
                    : (callee.access & Opcodes.ACC_PRIVATE) != 0 ? Opcodes.INVOKESPECIAL : Opcodes.INVOKEVIRTUAL;
            code.add(new MethodInsnNode(op, target.name, callee.name, callee.desc, false));
            code.add(new InsnNode(desc.getReturnType().getOpcode(Opcodes.IRETURN)));
            return code;
        }
        FieldNode field = target.fields.stream().filter(f -> f.name.equals(m.target)).findFirst()
                .orElseThrow(() -> new IllegalStateException("no field " + m.target));
        boolean fieldStatic = (field.access & Opcodes.ACC_STATIC) != 0;
        if (!fieldStatic) code.add(new VarInsnNode(Opcodes.ALOAD, 0));
        if (args.length == 1) {
            loadArgs(code, args, first);
            code.add(new FieldInsnNode(fieldStatic ? Opcodes.PUTSTATIC : Opcodes.PUTFIELD, target.name, field.name, field.desc));
            code.add(new InsnNode(Opcodes.RETURN));
        } else {
            code.add(new FieldInsnNode(fieldStatic ? Opcodes.GETSTATIC : Opcodes.GETFIELD, target.name, field.name, field.desc));
            code.add(new InsnNode(desc.getReturnType().getOpcode(Opcodes.IRETURN)));
        }
        return code;
    }

    private static void loadArgs(InsnList code, Type[] args, int slot) {
        for (Type arg : args) {
            code.add(new VarInsnNode(arg.getOpcode(Opcodes.ILOAD), slot));
            slot += arg.getSize();
        }
    }
}
