/*
 * Reads the inventory endpoints through the base class's signed-in names() and getJson() helpers
 * and compares lists and single objects with fixed ids from the seed file. Searches are
 * URL-encoded "name=" filters, and a trailing * matches every name with that prefix.
 * containsExactly also fixes the order, so the adapter's list order is part of what these tests
 * check. The last test sends each collection one well-formed unknown id and one malformed id.
 */
package org.fenlario.adapter.api;

import static org.assertj.core.api.Assertions.assertThat;

import java.net.http.HttpRequest;
import java.util.List;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.jupiter.api.Test;
import org.fenlario.adapter.PlatformApiTestSupport;

/**
 * Data centers, clusters, hosts, storage domains, networks and templates as the platform stand-in's
 * seed holds them (one zone, one cluster, two hosts, local storage bound per host and NFS, two networks).
 */
class InventoryReadTest extends PlatformApiTestSupport {

    static final String API = "/ovirt-engine/api";
    static final String ZONE = "4b239bd2-4274-4686-b6ad-b33ee9eef707";
    /**
     * This is the base class's CLUSTER with dashes added, and it hides that field here. The API
     * answers with ids in this dashed form.
     */
    static final String CLUSTER = "460ff27e-c78d-4345-8ad0-77c2ca55ed69";
    static final String HOST_1 = "77631fe1-4fab-42b8-bf30-4489f931047c";
    static final String PUBLIC = "2d711cdc-cce0-41de-8546-5f03d6a68ed7";
    static final String NFS = "bb04c92f-99f3-44d8-948a-e48a49744e0f";
    static final String LOCAL_ON_HOST_2 = "1e75d44a-ca80-3eb4-be4d-f3ff8bda8727";

    @Test
    void dataCentersWithTheirStorageDomainsNetworksClustersAndQuotas() throws Exception {
        // A search for a name that does not exist must return an empty list, which shows the
        // filter is applied.
        assertThat(names("/datacenters?search=name%3Dzone-1", "data_center")).containsExactly("zone-1");
        assertThat(names("/datacenters?search=name%3Dzone-2", "data_center")).isEmpty();
        assertThat(getJson(API + "/datacenters/" + ZONE).path("status").asText()).isEqualTo("up");
        // The prefix search returns only the two per-host domains in this data center and leaves
        // NFS out.
        assertThat(names("/datacenters/" + ZONE + "/storagedomains?search=name%3Dlocal*", "storage_domain"))
                .containsExactly("local-ps-host-1", "local-ps-host-2");
        assertThat(names("/datacenters/" + ZONE + "/networks", "network")).containsExactly("l3-public", "l3-private");
        assertThat(names("/datacenters/" + ZONE + "/clusters", "cluster")).containsExactly("cluster-1");
        assertThat(names("/datacenters/" + ZONE + "/quotas", "quota")).containsExactly("Default");
    }

    @Test
    void clustersAndTheNetworksOfACluster() throws Exception {
        assertThat(names("/clusters", "cluster")).containsExactly("cluster-1");
        assertThat(names("/clusters?search=name%3Dother", "cluster")).isEmpty();
        // A cluster links back to its data center by id.
        assertThat(getJson(API + "/clusters/" + CLUSTER).path("data_center").path("id").asText()).isEqualTo(ZONE);
        assertThat(names("/clusters/" + CLUSTER + "/networks?search=name%3Dl3-private", "network")).containsExactly("l3-private");
    }

    @Test
    void hostsBySearchAndById() throws Exception {
        assertThat(names("/hosts", "host")).containsExactly("host-1", "host-2");
        assertThat(names("/hosts?search=name%3Dhost-2", "host")).containsExactly("host-2");
        JsonNode host = getJson(API + "/hosts/" + HOST_1);
        assertThat(host.path("name").asText()).isEqualTo("host-1");
        // asText gives "2" whether the reply holds the count as a JSON number or as a string.
        assertThat(host.path("cpu").path("topology").path("sockets").asText()).isEqualTo("2");
    }

    @Test
    void localStorageIsOneDomainPerHostBesideTheSharedOne() throws Exception {
        // The two per-host local domains come first, then the shared NFS domain.
        assertThat(names("/storagedomains", "storage_domain")).containsExactly("local-ps-host-1", "local-ps-host-2", "nfs-ps");
        assertThat(names("/storagedomains?search=name%3Dnfs*", "storage_domain")).containsExactly("nfs-ps");
        JsonNode local = getJson(API + "/storagedomains/" + LOCAL_ON_HOST_2);
        assertThat(local.path("storage").path("type").asText()).isEqualTo("localfs");
        // A local domain is typed localfs, and its address is the name of the host it is bound to.
        assertThat(local.path("storage").path("address").asText()).isEqualTo("host-2");
        // Host 2's local disk is full while host 1's has space.
        assertThat(local.path("available").asText()).isEqualTo("0");
        assertThat(getJson(API + "/storagedomains/" + NFS).path("storage").path("type").asText()).isEqualTo("nfs");
    }

    @Test
    void networksAndTheirVnicProfiles() throws Exception {
        assertThat(names("/networks", "network")).containsExactly("l3-public", "l3-private");
        assertThat(getJson(API + "/networks/" + PUBLIC).path("name").asText()).isEqualTo("l3-public");
        // Each network has exactly one vNIC profile, named after the network.
        assertThat(names("/networks/" + PUBLIC + "/vnicprofiles", "vnic_profile")).containsExactly("l3-public");
        assertThat(names("/vnicprofiles", "vnic_profile")).containsExactly("l3-public", "l3-private");
        assertThat(names("/vnicprofiles?search=name%3Dl3-private", "vnic_profile")).containsExactly("l3-private");
        // Fetching the profile with the network's id succeeds, so each profile shares its
        // network's id.
        assertThat(getJson(API + "/vnicprofiles/" + PUBLIC).path("network").path("id").asText()).isEqualTo(PUBLIC);
    }

    @Test
    void everyTemplateIdIsTheBlankTemplate() throws Exception {
        assertThat(names("/templates", "template")).containsExactly("Blank");
        // Asking for a template with the data center's id still returns the fixed Blank template
        // id, so the id in the path is not looked up.
        assertThat(getJson(API + "/templates/" + ZONE).path("id").asText()).isEqualTo("00000000-0000-0000-0000-000000000000");
    }

    @Test
    void unknownIdsAreNotFoundAndMalformedIdsBadRequests() throws Exception {
        String unknown = "00000000-0000-0000-0000-000000000001";
        for (String path : List.of("/datacenters/", "/clusters/", "/hosts/", "/storagedomains/", "/networks/", "/vnicprofiles/")) {
            // as(path) labels a failure with the collection that broke.
            assertThat(signedIn(HttpRequest.newBuilder(uri(API + path + unknown))).statusCode()).as(path).isEqualTo(404);
            assertThat(signedIn(HttpRequest.newBuilder(uri(API + path + "not-a-guid"))).statusCode()).as(path).isEqualTo(400);
        }
    }
}
