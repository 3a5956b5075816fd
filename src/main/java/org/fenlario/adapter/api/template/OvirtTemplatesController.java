/*
 * Serves a fixed template catalogue with a single entry named Blank. The entry is built fresh on
 * each call, and no account or service is consulted.
 */
package org.fenlario.adapter.api.template;

import java.util.Collections;

import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RestController;
import org.fenlario.adapter.service.template.dto.OvirtTemplateDtos;

/**
 * 只提供一条固定的 Blank template，任何 templateId 都返回它。
 */
@RestController
public class OvirtTemplatesController {

    private static final String BLANK_TEMPLATE_ID = "00000000-0000-0000-0000-000000000000";

    @GetMapping(value = "/ovirt-engine/api/templates", produces = {
            MediaType.APPLICATION_JSON_VALUE,
            MediaType.APPLICATION_XML_VALUE
    })
    public OvirtTemplateDtos.TemplateListResponse listTemplates() {
        // The list always holds exactly one template, the same one getTemplate returns.
        return new OvirtTemplateDtos.TemplateListResponse(Collections.singletonList(blankTemplate()));
    }

    @GetMapping(value = "/ovirt-engine/api/templates/{templateId}", produces = {
            MediaType.APPLICATION_JSON_VALUE,
            MediaType.APPLICATION_XML_VALUE
    })
    public OvirtTemplateDtos.Template getTemplate(@PathVariable("templateId") String templateId) {
        // templateId is ignored, so any id, including an unknown one, yields this template instead
        // of a not-found error.
        return blankTemplate();
    }

    private OvirtTemplateDtos.Template blankTemplate() {
        // Built from the constant id, the name "Blank" and the value "ok".
        return new OvirtTemplateDtos.Template(BLANK_TEMPLATE_ID, "Blank", "ok");
    }
}
