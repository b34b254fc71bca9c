/*
 * Drives the form-encoded history routes using rows inserted directly with sql. Each test uses a
 * fresh digit prefix so that its filter matches only its own rows. The tests check the paging
 * fields (content, page, size, totalElements, totalPages, last) and newest-first order by
 * created_at. They also cover pages past the end and requests that omit parameters.
 */
package com.lanvedor.campaign;

import static org.assertj.core.api.Assertions.assertThat;

import java.time.LocalDateTime;

import org.junit.jupiter.api.Test;
import org.springframework.test.web.reactive.server.WebTestClient;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.reactive.function.BodyInserters;

/**
 * The older history routes /history-conversation/conversation (clients of t_client, filtered by
 * phone) and /conversation-item (rows of vw_detail_history_conversations over t_history_message).
 */
class HistoryTest extends ApiTestSupport {

    /** A fresh run of digits for phone numbers no other row has. */
    private static String prefix() {
        String nano = String.valueOf(System.nanoTime());
        // Keeps the last 12 digits of nanoTime. For example, 123456789012345 gives "456789012345"
        // and so "59456789012345".
        return "59" + nano.substring(nano.length() - 12);
    }

    /**
     * created_at is set explicitly so that result order can be checked independently of insert
     * order.
     */
    private void client(String phone, String name, LocalDateTime createdAt) {
        sql("INSERT INTO t_client (full_name, primary_phone, created_at) VALUES ($1, $2, $3) RETURNING id",
                name, phone, createdAt);
    }

    /**
     * The phone_id column holds the conversation's idPlatform, which /conversation-item filters
     * on. The other columns are fixed values.
     */
    private void historyRow(String idPlatform, String message, LocalDateTime createdAt) {
        sql("INSERT INTO t_history_message (phone_id, nick, message, type, rol, message_type_mode, created_at) "
                + "VALUES ($1, 'nick', $2, 'text', 'CLIENTE', 'IN', $3) RETURNING id", idPlatform, message, createdAt);
    }

    /**
     * fields alternate name and value. An odd count throws ArrayIndexOutOfBoundsException when the
     * last name has no value.
     */
    private WebTestClient.ResponseSpec post(String path, String... fields) {
        MultiValueMap<String, String> form = new LinkedMultiValueMap<>();
        for (int i = 0; i < fields.length; i += 2) {
            form.add(fields[i], fields[i + 1]);
        }
        return as("history-user").post().uri("/history-conversation" + path)
                .body(BodyInserters.fromFormData(form)).exchange();
    }

    @Test
    void conversationListsClientsPagedWithItsFilterNewestFirst() {
        String p = prefix();
        LocalDateTime now = LocalDateTime.now();
        // The rows are inserted out of time order, so the expected Newest, Middle, Oldest sequence
        // can only come from sorting by created_at. The filter p matches all three phones, so size
        // 2 gives pages of 2 and 1 and totalPages = ceil(3/2) = 2.
        client(p + "1", "Oldest " + p, now.minusHours(3));
        client(p + "2", "Newest " + p, now.minusHours(1));
        client(p + "3", "Middle " + p, now.minusHours(2));

        post("/conversation", "filterValue", p, "page", "0", "size", "2").expectStatus().isOk()
                .expectBody()
                .jsonPath("$.content.length()").isEqualTo(2)
                .jsonPath("$.content[0].numberphone").isEqualTo(p + "2")
                .jsonPath("$.content[0].userName").isEqualTo("Newest " + p)
                .jsonPath("$.content[1].numberphone").isEqualTo(p + "3")
                .jsonPath("$.totalElements").isEqualTo(3)
                .jsonPath("$.totalPages").isEqualTo(2)
                .jsonPath("$.last").isEqualTo(false);

        post("/conversation", "filterValue", p, "page", "1", "size", "2").expectStatus().isOk()
                .expectBody()
                .jsonPath("$.content.length()").isEqualTo(1)
                .jsonPath("$.content[0].numberphone").isEqualTo(p + "1")
                .jsonPath("$.last").isEqualTo(true);
    }

    /** Past the last page: 200 with no content, the same totals and last=true. */
    @Test
    void conversationPagePastTheEndIsEmptyAndLast() {
        String p = prefix();
        client(p + "1", "Only " + p, LocalDateTime.now());

        // With one matching row and size 5 there is one page. Asking for page 4 echoes page 4 but
        // returns no content.
        post("/conversation", "filterValue", p, "page", "4", "size", "5").expectStatus().isOk()
                .expectBody()
                .jsonPath("$.content.length()").isEqualTo(0)
                .jsonPath("$.page").isEqualTo(4)
                .jsonPath("$.totalElements").isEqualTo(1)
                .jsonPath("$.totalPages").isEqualTo(1)
                .jsonPath("$.last").isEqualTo(true);
    }

    /** No page/size gives page 0 of 10; "undefined" is no filter, so other clients count too. */
    @Test
    void conversationFormDefaultsAndUndefinedFilter() {
        String p = prefix();
        client(p + "1", "A " + p, LocalDateTime.now());
        client(p + "2", "B " + p, LocalDateTime.now());

        // "undefined" filters nothing, so clients from other tests match too. That is why the
        // total is only checked as at least 2.
        post("/conversation", "filterValue", "undefined").expectStatus().isOk()
                .expectBody()
                .jsonPath("$.page").isEqualTo(0)
                .jsonPath("$.size").isEqualTo(10)
                .jsonPath("$.totalElements").value(total -> assertThat(((Number) total).longValue()).isGreaterThanOrEqualTo(2));
    }

    @Test
    void conversationItemListsTheHistoryRowsOfAConversationNewestFirst() {
        String p = prefix();
        LocalDateTime now = LocalDateTime.now();
        historyRow(p, "first " + p, now.minusMinutes(3));
        historyRow(p, "third " + p, now.minusMinutes(1));
        historyRow(p, "second " + p, now.minusMinutes(2));
        // p+"9" starts with p, yet the expected totalElements of 3 leaves this row out. This shows
        // idPlatform matches exactly, not as a prefix.
        historyRow(p + "9", "other conversation", now);

        post("/conversation-item", "idPlatform", p, "page", "0", "size", "2").expectStatus().isOk()
                .expectBody()
                .jsonPath("$.content.length()").isEqualTo(2)
                .jsonPath("$.content[0].message").isEqualTo("third " + p)
                .jsonPath("$.content[0].idPlatform").isEqualTo(p)
                .jsonPath("$.content[0].platform").isEqualTo("whatsapp")
                .jsonPath("$.content[1].message").isEqualTo("second " + p)
                .jsonPath("$.totalElements").isEqualTo(3)
                .jsonPath("$.totalPages").isEqualTo(2)
                .jsonPath("$.last").isEqualTo(false);

        post("/conversation-item", "idPlatform", p, "page", "1", "size", "2").expectStatus().isOk()
                .expectBody()
                .jsonPath("$.content.length()").isEqualTo(1)
                .jsonPath("$.content[0].message").isEqualTo("first " + p)
                .jsonPath("$.last").isEqualTo(true);
    }

    /** A page past the end, and a request with no idPlatform (matches no row), both answer empty pages. */
    @Test
    void conversationItemPagePastTheEndAndMissingIdPlatformAreEmpty() {
        String p = prefix();
        historyRow(p, "only " + p, LocalDateTime.now());

        // Page 3 of size 10 lies past the single row, yet the totals still describe that one row.
        post("/conversation-item", "idPlatform", p, "page", "3", "size", "10").expectStatus().isOk()
                .expectBody()
                .jsonPath("$.content.length()").isEqualTo(0)
                .jsonPath("$.totalElements").isEqualTo(1)
                .jsonPath("$.totalPages").isEqualTo(1)
                .jsonPath("$.last").isEqualTo(true);

        // With no fields at all, page and size default to 0 and 10. Nothing matches, so totalPages
        // is 0 and last is true.
        post("/conversation-item").expectStatus().isOk()
                .expectBody()
                .jsonPath("$.content.length()").isEqualTo(0)
                .jsonPath("$.page").isEqualTo(0)
                .jsonPath("$.size").isEqualTo(10)
                .jsonPath("$.totalElements").isEqualTo(0)
                .jsonPath("$.totalPages").isEqualTo(0)
                .jsonPath("$.last").isEqualTo(true);
    }
}
