/*
 * Turns a create-VM request into a VmConfig. When the configuration type is "ovf", fromRequest
 * parses the OVF into a flat map keyed by the metadata's property names. It also replaces the
 * config's backup metadata with what UserDefinedProperties carries. Each field is then resolved by
 * precedence: request, then metadata property, then OVF element, with fallbacks for memory and
 * CPU. The bios type is turned into boot mode, q35 and secure boot flags. The custom script
 * becomes cloud-init user data and is scanned for static addressing. A parse failure is logged,
 * and the config is built from whatever is left.
 */
package org.fenlario.adapter.service.vm.config;

import java.io.StringReader;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;

import org.fenlario.adapter.service.vm.DiskBusResolver;
import org.fenlario.adapter.service.vm.VideoTypes;
import org.fenlario.adapter.service.vm.dto.OvirtVmWriteDtos;
import org.fenlario.adapter.utils.ovirt.OvfUserProperties;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Builds a {@link VmConfig} from an oVirt create-VM request. Each value is taken from the first
 * source that has it: the request's own fields, then the platform metadata the adapter wrote into
 * the OVF's UserDefinedProperties (exact values, e.g. a bios type the OVF code cannot tell apart),
 * then the OVF's standard elements. Static addressing comes only from the cloud-init custom script.
 */
public final class VmConfigFactory {

    private static final Logger log = LoggerFactory.getLogger(VmConfigFactory.class);

    static final String CLOUD_INIT_SOURCE = "cloudInitUserData";
    private static final long MIB = 1024L * 1024L;
    /**
     * One GiB in bytes, used when no source gives a positive memory size.
     */
    private static final long DEFAULT_MEMORY_SIZE = 1024L * MIB;
    /**
     * Group 1 of the patterns below is this address; IP_PATTERN's group 2 is the optional prefix
     * length.
     */
    private static final String IPV4 = "(\\d{1,3}(?:\\.\\d{1,3}){3})";
    /** ifcfg IPADDR=, netplan addresses: [a/n] or "- a/n", interfaces(5) address a. */
    private static final Pattern IP_PATTERN = Pattern.compile(
            "(?i)\\b(?:ipaddr|addresses|address)\\b[\"']?\\s*[:=]?[\\s\\[\"'-]*" + IPV4 + "(?:/(\\d{1,2}))?");
    private static final Pattern NETMASK_PATTERN = Pattern.compile(
            "(?i)\\bnetmask\\b[\"']?\\s*[:=]?[\\s\"']*" + IPV4);
    /**
     * Matches gateway, gateway4 or a route's "via".
     */
    private static final Pattern GATEWAY_PATTERN = Pattern.compile(
            "(?i)\\b(?:gateway4?|via)\\b[\"']?\\s*[:=]?[\\s\"']*" + IPV4);

    private VmConfigFactory() {
    }

    public static VmConfig fromRequest(OvirtVmWriteDtos.CreateVmRequest request) {
        // A null request is treated as an empty one, so every field falls back to the OVF, the
        // metadata or a default.
        OvirtVmWriteDtos.CreateVmRequest req = request != null ? request : new OvirtVmWriteDtos.CreateVmRequest();
        OvirtVmWriteDtos.Initialization init = req.getInitialization();
        OvirtVmWriteDtos.Configuration configuration = init != null ? init.getConfiguration() : null;
        OvirtVmWriteDtos.Cpu cpu = req.getCpu();
        VmConfig config = new VmConfig();
        Map<String, String> ovf = new HashMap<>();
        // The type is trimmed and compared case-insensitively, and the data must have text.
        if (configuration != null && "ovf".equalsIgnoreCase(trim(configuration.getType()))
                && StringUtils.hasText(configuration.getData())) {
            // Set before parsing, so a request whose OVF fails to parse still counts as carrying
            // an OVF, and workerMarker stays false.
            config.hasOvf = true;
            config.ovfXml = configuration.getData();
            // Anything readOvf put into the map or config before a failure is still used below.
            try {
                readOvf(configuration.getData(), config, ovf);
            } catch (Exception e) {
                log.warn("Could not parse the OVF of the VM create request: {}", e.getMessage());
            }
        }
        // Without parsed UserDefinedProperties this reads the config's initial OvfMetadata. A
        // missing or non-map "properties" gives an empty map, so every prop call returns null.
        Object properties = config.backupMetadata.toMap().get("properties");
        Map<?, ?> props = properties instanceof Map ? (Map<?, ?>) properties : new HashMap<>();

        config.vmName = first(req.getName(), ovf.get("name"));
        config.description = first(req.getDescription(), ovf.get("description"));
        config.origin = first(req.getOrigin(), ovf.get("origin"));
        // The platform has no request or OVF source; only the metadata supplies it.
        config.platform = prop(props, "platform");
        config.guestOsType = first(req.getOs() != null ? req.getOs().getType() : null,
                prop(props, "guestOsType"), ovf.get("guestOsType"));
        config.architecture = first(cpu != null ? cpu.getArchitecture() : null, prop(props, "architecture"));
        config.requestedCpuMode = first(cpu != null ? cpu.getMode() : null,
                prop(props, "cpuMode"), ovf.get("cpuMode"));
        // The metadata's video type wins over the OVF's video device.
        config.videoType = VideoTypes.defaultedVideoType(first(prop(props, "videoType"), ovf.get("videoType")));
        // Each source is in bytes; readItem has already turned the OVF's megabytes into bytes.
        // Example: an OVF VirtualQuantity of 2048 gives 2147483648.
        long memory = positive(req.getMemory());
        memory = memory > 0 ? memory : positive(prop(props, "memorySize"));
        memory = memory > 0 ? memory : positive(ovf.get("memorySize"));
        config.memorySize = memory > 0 ? memory : DEFAULT_MEMORY_SIZE;
        resolveCpu(config, cpu != null ? cpu.getTopology() : null, props, ovf);
        String requestBios = req.getBios() != null ? req.getBios().getType() : null;
        // "cluster_default" counts as no request value, so the metadata or OVF bios type decides.
        resolveFirmware(config, first("cluster_default".equalsIgnoreCase(trim(requestBios)) ? null : requestBios,
                prop(props, "biosType"), ovf.get("biosType")));

        String script = init != null ? init.getCustomScript() : null;
        if (StringUtils.hasText(script)) {
            config.hasCustomScript = true;
            // NoCloud reads user-data as cloud-config only behind its header.
            config.cloudInitUserData = script.trim().startsWith("#") ? script : "#cloud-config\n" + script;
            // The addresses are read from the script as given, not from the header-prefixed copy.
            readStaticNetwork(script, config);
        }
        // A backup worker is deployed from a custom script alone; a restore always brings its OVF.
        config.workerMarker = config.hasCustomScript && !config.hasOvf;
        return config;
    }

    /**
     * A topology from the request, or the one the metadata marks explicit, or the OVF's wins and
     * makes cpuNum its product. Without any, the VM gets one socket of cpuNum cores.
     */
    private static void resolveCpu(VmConfig config, OvirtVmWriteDtos.CpuTopology requested,
            Map<?, ?> props, Map<String, String> ovf) {
        // A request topology whose parts are all absent or non-positive yields null, and the
        // lookup falls through to the next source.
        long[] topology = requested != null
                ? topology(requested.getSockets(), requested.getCores(), requested.getThreads()) : null;
        // The metadata topology is used only when its flag reads "true", in any case.
        if (topology == null && "true".equalsIgnoreCase(prop(props, "explicitCpuTopology"))) {
            topology = topology(prop(props, "cpuSockets"), prop(props, "cpuCores"), prop(props, "cpuThreads"));
        }
        if (topology == null) {
            topology = topology(ovf.get("cpuSockets"), ovf.get("cpuCores"), ovf.get("cpuThreads"));
        }
        if (topology != null) {
            config.explicitCpuTopology = true;
            config.cpuSockets = (int) topology[0];
            config.cpuCores = (int) topology[1];
            config.cpuThreads = (int) topology[2];
            // Example: sockets 2, cores 4 and no threads give threads 1 and cpuNum 8.
            config.cpuNum = config.cpuSockets * config.cpuCores * config.cpuThreads;
            return;
        }
        // Without any topology, explicitCpuTopology stays false. The OVF's cpuNum is reached only
        // when the OVF had no topology parts.
        long cpuNum = positive(prop(props, "cpuNum"));
        cpuNum = cpuNum > 0 ? cpuNum : positive(ovf.get("cpuNum"));
        config.cpuNum = cpuNum > 0 ? (int) cpuNum : 1;
        config.cpuSockets = 1;
        config.cpuCores = config.cpuNum;
        config.cpuThreads = 1;
    }

    /** Null when no part is given; a missing part counts as 1. */
    private static long[] topology(String sockets, String cores, String threads) {
        // Absent, non-numeric or negative parts read as 0 and count as missing.
        long[] values = {positive(sockets), positive(cores), positive(threads)};
        if (values[0] == 0 && values[1] == 0 && values[2] == 0) {
            return null;
        }
        for (int i = 0; i < values.length; i++) {
            values[i] = Math.max(1, values[i]);
        }
        return values;
    }

    /**
     * The reverse of the read side's biosTypeFromFlags: q35_* sets the q35 machine type, a secure
     * boot type enables secure boot, OVMF or secure boot means UEFI, SeaBIOS or i440fx Legacy.
     */
    private static void resolveFirmware(VmConfig config, String biosType) {
        if (!StringUtils.hasText(biosType)) {
            return;
        }
        String normalized = biosType.trim().toLowerCase(Locale.ROOT);
        config.biosType = normalized;
        config.vmMachineTypeQ35 = normalized.contains("q35");
        // Secure boot needs q35 as well. A type with "secure" but no "q35" still gives UEFI.
        config.secureBootEnabled = config.vmMachineTypeQ35 && normalized.contains("secure");
        // Examples: "q35_secure_boot" sets q35, secure boot and UEFI; "q35_sea_bios" sets q35 and
        // Legacy. A type matching neither branch keeps biosType but leaves bootModeTag null.
        if (normalized.contains("secure") || normalized.contains("ovmf") || normalized.contains("uefi")) {
            config.bootModeTag = "UEFI";
        } else if (normalized.contains("sea_bios") || normalized.contains("legacy") || normalized.contains("i440fx")) {
            config.bootModeTag = "Legacy";
        }
    }

    /**
     * Takes the first address of the script; the netmask is written out, or comes from the
     * address's prefix length.
     */
    private static void readStaticNetwork(String script, VmConfig config) {
        Matcher ip = IP_PATTERN.matcher(script);
        // Without an address, netmask and gateway are not searched at all.
        if (!ip.find()) {
            return;
        }
        // Only the first match of each pattern is used. Netmask and gateway are each searched from
        // the start of the script, not next to the address.
        config.staticIp = ip.group(1);
        config.ovfResolutionSources.put("staticIp", CLOUD_INIT_SOURCE);
        Matcher netmask = NETMASK_PATTERN.matcher(script);
        if (netmask.find()) {
            config.staticNetmask = netmask.group(1);
        } else if (ip.group(2) != null && Integer.parseInt(ip.group(2)) <= 32) {
            // Example: /24 gives 0xFFFFFF00, which is 255.255.255.0. /0 shifts by 32 on a long and
            // masks to 0.0.0.0.
            long mask = (0xFFFFFFFFL << (32 - Integer.parseInt(ip.group(2)))) & 0xFFFFFFFFL;
            config.staticNetmask = (mask >> 24) + "." + ((mask >> 16) & 255) + "." + ((mask >> 8) & 255) + "." + (mask & 255);
        }
        if (config.staticNetmask != null) {
            config.ovfResolutionSources.put("staticNetmask", CLOUD_INIT_SOURCE);
        }
        Matcher gateway = GATEWAY_PATTERN.matcher(script);
        if (gateway.find()) {
            config.staticGateway = gateway.group(1);
            config.ovfResolutionSources.put("staticGateway", CLOUD_INIT_SOURCE);
        }
    }

    /**
     * Reads the VM's elements, the guest OS section, the CPU (3), memory (4) and video items and
     * the DiskSection into {@code ovf} under the metadata's property names, and the metadata of
     * UserDefinedProperties into the config. Elements match by local name. DOCTYPEs are refused.
     */
    private static void readOvf(String xml, VmConfig config, Map<String, String> ovf) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Namespace awareness gives each element a local name, so the switch below ignores
        // prefixes.
        factory.setNamespaceAware(true);
        factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
        // If the parser does not support this feature, setFeature throws
        // ParserConfigurationException, and fromRequest catches it.
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        Document doc = factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
        // Elements come in document order. A repeated element or item overwrites the earlier map
        // value, while disks are appended in order.
        NodeList elements = doc.getElementsByTagName("*");
        for (int i = 0; i < elements.getLength(); i++) {
            Element element = (Element) elements.item(i);
            switch (element.getLocalName()) {
                case "Content":
                    ovf.put("name", childText(element, "Name"));
                    ovf.put("description", childText(element, "Description"));
                    ovf.put("origin", childText(element, "Origin"));
                    ovf.put("biosType", biosTypeOfCode(childText(element, "BiosType")));
                    // Without UseHostCpu true, the value is null and first() skips it.
                    ovf.put("cpuMode", "true".equalsIgnoreCase(childText(element, "UseHostCpu")) ? "host_passthrough" : null);
                    readUserProperties(childText(element, "UserDefinedProperties"), config);
                    break;
                case "Section":
                    // attr gives "" when the attribute is absent, so endsWith is always safe.
                    if (attr(element, "type").endsWith("OperatingSystemSection_Type")) {
                        ovf.put("guestOsType", childText(element, "Description"));
                    }
                    break;
                case "Item":
                    readItem(element, ovf);
                    break;
                case "Disk":
                    String diskId = attr(element, "diskId");
                    // Disks without a diskId are left out of all four lists, which keeps the lists
                    // parallel.
                    if (!diskId.isEmpty()) {
                        config.diskIds.add(diskId);
                        config.diskAliases.add(attr(element, "disk-alias"));
                        config.diskInterfaces.add(DiskBusResolver.normalize(attr(element, "disk-interface")));
                        // Stored as the text "true" or "false".
                        config.diskBootables.add(String.valueOf("true".equalsIgnoreCase(attr(element, "boot"))));
                    }
                    break;
                default:
                    break;
            }
        }
    }

    private static void readItem(Element item, Map<String, String> ovf) {
        String resourceType = childText(item, "ResourceType");
        // childText trims the text or gives null, so an item without ResourceType falls through to
        // the video check.
        if ("3".equals(resourceType)) {
            ovf.put("cpuNum", childText(item, "VirtualQuantity"));
            ovf.put("cpuSockets", childText(item, "num_of_sockets"));
            ovf.put("cpuCores", childText(item, "cpu_per_socket"));
            ovf.put("cpuThreads", childText(item, "threads_per_cpu"));
        } else if ("4".equals(resourceType)) {
            long megabytes = positive(childText(item, "VirtualQuantity"));
            // A non-positive or unreadable quantity stores null, so memory falls back to the next
            // source.
            ovf.put("memorySize", megabytes > 0 ? String.valueOf(megabytes * MIB) : null);
        } else if ("video".equalsIgnoreCase(childText(item, "Type"))) {
            ovf.put("videoType", childText(item, "Device"));
        }
    }

    /** oVirt's own custom properties are not metadata JSON; they are left out. */
    private static void readUserProperties(String text, VmConfig config) {
        try {
            // This replaces the config's current metadata. On IllegalArgumentException the
            // previous metadata stays.
            config.backupMetadata = OvfUserProperties.parse(text);
        } catch (IllegalArgumentException e) {
            log.debug("OVF UserDefinedProperties carry no platform metadata: {}", e.getMessage());
        }
    }

    /** The codes the read side writes: 1 i440fx SeaBIOS, 2 q35 SeaBIOS, 3 q35 OVMF, 4 q35 secure boot. */
    private static String biosTypeOfCode(String code) {
        // trim turns a null code into "", which hits the default.
        switch (trim(code)) {
            case "1":
                return "i440fx_sea_bios";
            case "2":
                return "q35_sea_bios";
            case "3":
                return "q35_ovmf";
            case "4":
                return "q35_secure_boot";
            default:
                return null;
        }
    }

    private static String childText(Element parent, String localName) {
        // Only direct children are searched, and the first match wins. Its text includes nested
        // text, trimmed, and may be "".
        for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element && localName.equals(child.getLocalName())) {
                return trim(child.getTextContent());
            }
        }
        return null;
    }

    /** The attribute with this local name, whatever its prefix; "" when absent. */
    private static String attr(Element element, String localName) {
        NamedNodeMap attributes = element.getAttributes();
        for (int i = 0; i < attributes.getLength(); i++) {
            Node attribute = attributes.item(i);
            if (localName.equals(attribute.getLocalName())) {
                return attribute.getNodeValue().trim();
            }
        }
        return "";
    }

    private static String prop(Map<?, ?> props, String name) {
        Object value = props.get(name);
        // toString turns JSON numbers and booleans into their text.
        return value != null ? value.toString() : null;
    }

    private static long positive(String value) {
        try {
            // trim turns null into "", which fails to parse, so blank, non-numeric or out-of-range
            // values give 0. Negatives clamp to 0.
            long parsed = Long.parseLong(trim(value));
            return Math.max(parsed, 0);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String first(String... values) {
        for (String value : values) {
            if (StringUtils.hasText(value)) {
                return value.trim();
            }
        }
        return null;
    }

    private static String trim(String value) {
        // Unlike first(), null becomes "" here, so callers can compare without a null check.
        return value != null ? value.trim() : "";
    }
}
