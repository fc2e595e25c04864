/*
 * Stand-in for the STARFACE PBX that loads this module: the host example. It does the PBX's part
 * and no more: it registers the components, starts the module's start flow and turns typed
 * commands into the PBX's call events.
 */
package de.vertico.starface.host;

import com.obmelix.oci.events.group.GroupCallEvent;
import com.obmelix.oci.events.group.GroupConnectEvent;
import com.obmelix.oci.events.group.GroupHangupEvent;
import com.obmelix.oci.events.group.GroupRingingEvent;
import com.obmelix.oci.events.queue.QueueCallEvent;
import com.obmelix.oci.events.queue.QueueConnectEvent;
import com.obmelix.oci.events.queue.QueueHangupEvent;
import com.obmelix.oci.events.queue.QueueRingingEvent;
import com.obmelix.oci.models.Account;
import com.obmelix.oci.models.calls.GroupCall;
import com.obmelix.oci.models.calls.QueueCall;
import com.obmelix.oci.models.calls.Remote;
import com.obmelix.starface.zendesk.ZendeskDispatcher;
import com.obmelix.starface.zendesk.ZendeskEventStrategy;
import com.obmelix.starface.zendesk.module.CreateDefaultUserZendeskStrategy;
import com.obmelix.starface.zendesk.module.CreateEmptyUsersZendeskStrategy;
import com.obmelix.starface.zendesk.module.CreateMapOfStarfaceAndZendeskGroups;
import com.obmelix.starface.zendesk.module.CreateMapOfStarfaceAndZendeskUsers;
import com.obmelix.starface.zendesk.module.GetDefaultZendeskCustomer;
import com.obmelix.starface.zendesk.module.GetZendeskApi;

import de.starface.bo.callhandling.actions.ModuleBusinessObject;
import de.starface.core.component.concurrent.ExecutorComponent;
import de.starface.core.component.utils.MailComponent;
import de.vertico.starface.module.core.runtime.IBaseExecutable;
import de.vertico.starface.module.core.runtime.ModelCall;
import de.vertico.starface.module.core.runtime.annotations.OutputVar;
import de.vertico.starface.persistence.connector.GroupHandler;
import de.vertico.starface.persistence.connector.PersonAndAccountHandler;
import de.vertico.starface.persistence.databean.core.Group;
import de.vertico.starface.persistence.databean.core.Person;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.function.BiFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.impl.SimpleLog;

public class ModuleHost {

    private static final String COMMANDS = "Befehle: ring group|queue <Anruf> <Gruppenkonto> <Anrufernummer> <gewaehlte Nummer>"
            + " | connect <Anruf> <Agentenkonto> | hangup <Anruf> | record <Anruf>"
            + " | function <Name> [call=<Anruf>] <Eingabe>=<Wert> ... | quit";

    private final Properties settings;
    private final HostRuntimeEnvironment context;
    private final ZendeskDispatcher dispatcher = new ZendeskDispatcher();
    private final Map<String, GroupCall> calls = new HashMap<>();
    /** The start flow's outputs, under the input names the flow steps take them by. */
    private final Map<String, Object> flowOutputs = new HashMap<>();

    public ModuleHost(Properties settings, Log log) {
        this.settings = settings;
        File instance = new File(settings.getProperty("instance"));
        this.context = new HostRuntimeEnvironment(log, instance, new File(instance, "resources"));
        List<Group> groups = new ArrayList<>();
        for (String[] group : list("groups")) {
            groups.add(new Group(Integer.parseInt(group[0]), group[1]));
        }
        List<Person> persons = new ArrayList<>();
        for (String[] person : list("persons")) {
            persons.add(new Person(Long.parseLong(person[0]), person[1], person[2]));
        }
        context.register(GroupHandler.class, new GroupHandler(groups));
        context.register(PersonAndAccountHandler.class, new PersonAndAccountHandler(persons));
        context.register(MailComponent.class, new MailComponent(context.getLog()));
        context.register(ExecutorComponent.class, new ExecutorComponent());
        context.register(ModuleBusinessObject.class, new ModuleBusinessObject(context.getLog()));
        context.register(ZendeskDispatcher.class, dispatcher);
    }

    /**
     * Starts the module: the component first, then the start flow, each output feeding the next
     * steps' inputs. Returns the strategy that the flow built.
     */
    public ZendeskEventStrategy start() throws Exception {
        dispatcher.initComponent(context);
        flowOutputs.put("zendeskInput", run(new GetZendeskApi(), "remoteAddress", get("zendesk.address"),
                "user", get("zendesk.user"), "password", get("zendesk.password")).zendeskApi);
        flowOutputs.put("defaultCustomerInput",
                run(new GetDefaultZendeskCustomer(), "emailOfDefaultCustomer", get("defaultCustomer")).customer);
        flowOutputs.put("groupMap", run(new CreateMapOfStarfaceAndZendeskGroups()).groupMap);
        flowOutputs.put("userMap", run(new CreateMapOfStarfaceAndZendeskUsers()).userMap);
        List<List<String>> recipients = get("recipients").isEmpty() ? Collections.<List<String>>emptyList()
                : Collections.singletonList(Arrays.asList(get("recipients").split(",")));
        Object[] inputs = { "recordCall", Boolean.valueOf(get("recordCall")),
                "moveCallRecords", Boolean.valueOf(get("moveCallRecords")), "sendViaEmail", Boolean.valueOf(get("sendViaEmail")),
                "recipients", recipients };
        if ("empty".equals(get("strategy"))) {
            return run(new CreateEmptyUsersZendeskStrategy(), inputs).strategy;
        }
        CreateDefaultUserZendeskStrategy builder = new CreateDefaultUserZendeskStrategy();
        builder.postCallTime = Long.parseLong(get("postCallTime"));
        return run(builder, inputs).strategy;
    }

    /**
     * Carries out one typed command; false once the module is stopped.
     */
    public boolean command(String line) throws Exception {
        String[] words = line.trim().split("\\s+");
        GroupCall call = words.length > 1 ? calls.get(words[1]) : null;
        switch (words[0]) {
        case "ring":
            Account group = new Account(Long.parseLong(words[3]));
            Remote caller = new Remote(words[4]);
            call = "queue".equals(words[1]) ? new QueueCall(UUID.randomUUID(), group, caller, words[5])
                    : new GroupCall(UUID.randomUUID(), group, caller, words[5]);
            calls.put(words[2], call);
            fire(call, group, GroupRingingEvent::new, QueueRingingEvent::new);
            break;
        case "connect":
            fire(call, new Account(Long.parseLong(words[2])), GroupConnectEvent::new, QueueConnectEvent::new);
            break;
        case "hangup":
            fire(call, call.getGroup(), GroupHangupEvent::new, QueueHangupEvent::new);
            break;
        case "record":
            // The PBX writes the recording elsewhere and then puts it into the monitor folder whole.
            File monitor = new File(context.getInstanceDataDir(), "monitor");
            File recording = new File(context.getInstanceDataDir(), call.getId() + ".wav");
            monitor.mkdirs();
            AudioFormat format = new AudioFormat(8000, 16, 1, true, false);
            AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(new byte[16000]), format, 8000),
                    AudioFileFormat.Type.WAVE, recording);
            recording.renameTo(new File(monitor, "mitschnitt-" + recording.getName()));
            break;
        case "function":
            function(words[1], line);
            break;
        case "quit":
            dispatcher.stopComponent();
            return false;
        default:
            System.out.println(COMMANDS);
        }
        return true;
    }

    /**
     * Runs one flow step as the PBX does: the start flow's outputs first, then the typed inputs,
     * in the typed call if one is given; prints the step's outputs.
     */
    private void function(String name, String line) throws Exception {
        Class<?> type;
        try {
            type = Class.forName("com.obmelix.starface.zendesk.module." + name);
        } catch (ClassNotFoundException e) {
            type = Class.forName("com.obmelix.starface.zendesk.system." + name);
        }
        IBaseExecutable function = type.asSubclass(IBaseExecutable.class).getDeclaredConstructor().newInstance();
        List<Object> inputs = new ArrayList<>();
        ModelCall modelCall = null;
        Matcher pair = Pattern.compile("(\\w+)=(?:\"([^\"]*)\"|(\\S*))").matcher(line);
        while (pair.find()) {
            String value = pair.group(2) != null ? pair.group(2) : pair.group(3);
            if ("call".equals(pair.group(1))) {
                modelCall = new ModelCall(calls.get(value).getId());
                continue;
            }
            Class<?> fieldType = type.getField(pair.group(1)).getType();
            inputs.add(pair.group(1));
            inputs.add(fieldType == boolean.class ? (Object) Boolean.valueOf(value)
                    : fieldType == int.class ? (Object) Integer.valueOf(value)
                    : fieldType == long.class ? (Object) Long.valueOf(value) : value);
        }
        context.setModelCall(modelCall);
        run(function, inputs.toArray());
        for (Field field : type.getFields()) {
            if (field.isAnnotationPresent(OutputVar.class)) {
                System.out.println(field.getName() + "=" + field.get(function));
            }
        }
    }

    public ZendeskDispatcher getDispatcher() {
        return dispatcher;
    }

    /**
     * The PBX reports a call to a group as a group event, and a call in a queue also as a queue
     * event.
     */
    private void fire(GroupCall call, Account account, BiFunction<GroupCall, Account, GroupCallEvent> groupEvent,
            BiFunction<QueueCall, Account, QueueCallEvent> queueEvent) {
        dispatcher.onGroupCallEvent(groupEvent.apply(call, account));
        if (call instanceof QueueCall) {
            dispatcher.onQueueCallEvent(queueEvent.apply((QueueCall) call, account));
        }
    }

    /**
     * Runs a flow step: the start flow's outputs that it takes first, then the given inputs.
     */
    private <T extends IBaseExecutable> T run(T function, Object... inputs) throws Exception {
        for (Field field : function.getClass().getFields()) {
            if (flowOutputs.containsKey(field.getName())) {
                field.set(function, flowOutputs.get(field.getName()));
            }
        }
        for (int i = 0; i < inputs.length; i += 2) {
            function.getClass().getField((String) inputs[i]).set(function, inputs[i + 1]);
        }
        function.execute(context);
        return function;
    }

    private String get(String key) {
        return settings.getProperty(key, "").trim();
    }

    /**
     * A setting such as "2001:Support,2002:Vertrieb", split into its entries' parts.
     */
    private List<String[]> list(String key) {
        List<String[]> entries = new ArrayList<>();
        for (String entry : get(key).split(",")) {
            if (!entry.trim().isEmpty()) {
                entries.add(entry.trim().split(":"));
            }
        }
        return entries;
    }

    public static void main(String[] args) throws Exception {
        Properties settings = new Properties();
        try (Reader reader = new InputStreamReader(new FileInputStream(args.length > 0 ? args[0] : "stubs/host.properties"),
                StandardCharsets.UTF_8)) {
            settings.load(reader);
        }
        ModuleHost host = new ModuleHost(settings, new SimpleLog("Zendesk-Modul"));
        host.start();
        while (!host.dispatcher.isStarted()) {
            Thread.sleep(100);
        }
        System.out.println("Modul gestartet. " + COMMANDS);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            try {
                if (!host.command(line)) {
                    break;
                }
            } catch (Exception e) {
                System.out.println("Befehl nicht ausfuehrbar: " + e + "\n" + COMMANDS);
            }
        }
        host.dispatcher.stopComponent();
        System.exit(0);
    }
}
