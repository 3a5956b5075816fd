/*
 * Implements the image I/O data plane for transfers addressed by imageId. Uploads and patches go
 * to OvirtImageTransferService with their Content-Range and Range headers. A download first asks
 * the service for the image size and the NBD URI and validates one optional byte range against
 * that size. It then returns a streaming body whose NBD read runs later, while Spring writes the
 * response.
 */
package org.fenlario.adapter.api.imageio;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpRange;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.servlet.mvc.method.annotation.StreamingResponseBody;
import org.fenlario.adapter.service.imagetransfer.OvirtImageTransferService;
import org.fenlario.adapter.utils.nbd.NbdSession;
import org.fenlario.adapter.utils.nbd.NbdSessionManager;

/**
 * REST controller for the oVirt image I/O data plane.
 * Endpoints: PUT/GET/PATCH/OPTIONS /ovirt-engine/api/images/{imageId}
 *            GET /ovirt-engine/api/images/{imageId}/extents
 */
@RestController
public class OvirtImageIOController {

    private static final Logger log = LoggerFactory.getLogger(OvirtImageIOController.class);

    private final OvirtImageTransferService transferService;
    private final NbdSessionManager nbdSessionManager;

    public OvirtImageIOController(OvirtImageTransferService transferService,
            NbdSessionManager nbdSessionManager) {
        this.transferService = transferService;
        this.nbdSessionManager = nbdSessionManager;
    }

    private static ResponseEntity<StreamingResponseBody> rangeNotSatisfiable(long totalBytes) {
        HttpHeaders headers = new HttpHeaders();
        headers.set("Content-Range", "bytes */" + totalBytes);
        return ResponseEntity.status(HttpStatus.REQUESTED_RANGE_NOT_SATISFIABLE)
                .headers(headers)
                .build();
    }

    // --- Upload: stream raw bytes from request body into the transfer ---
    @PutMapping("/ovirt-engine/api/images/{imageId}")
    public ResponseEntity<Void> uploadData(
            @PathVariable("imageId") String imageId,
            javax.servlet.http.HttpServletRequest request) throws IOException {
        String contentRange = request.getHeader("Content-Range");
        // getContentLengthLong reports -1 when the request declares no length, and that value is
        // passed on unchanged, as is a possibly null Content-Range.
        long contentLength = request.getContentLengthLong();

        transferService.uploadChunk(imageId, request.getInputStream(), contentRange, contentLength);
        return ResponseEntity.ok().build();
    }

    // --- Download: stream data from NBD into HTTP response ---
    @GetMapping("/ovirt-engine/api/images/{imageId}")
    public ResponseEntity<StreamingResponseBody> downloadData(
            @PathVariable("imageId") String imageId,
            javax.servlet.http.HttpServletRequest request) {
        // A size of exactly zero short-circuits to an empty 200 before any Range header is read,
        // since no byte range fits an empty image.
        long imageBytes = transferService.resolveDownloadSize(imageId);
        if (imageBytes == 0) {
            HttpHeaders headers = new HttpHeaders();
            headers.set(HttpHeaders.CONTENT_TYPE, MediaType.APPLICATION_OCTET_STREAM_VALUE);
            headers.set(HttpHeaders.CONTENT_DISPOSITION, "attachment");
            headers.setContentLength(0L);
            StreamingResponseBody empty = out -> {};
            return ResponseEntity.ok().headers(headers).body(empty);
        }

        String rawRange = request.getHeader(HttpHeaders.RANGE);
        boolean hasRange = StringUtils.hasText(rawRange);
        long rangeStart;
        long rangeEndInclusive;

        if (!hasRange) {
            rangeStart = 0L;
            rangeEndInclusive = imageBytes - 1L;
        } else {
            // Only a single explicit byte range is served. Another unit, a list such as
            // "bytes=0-9,20-29" or a suffix range such as "bytes=-500" all get 416 before Spring
            // parses the header.
            String rangeHeader = rawRange.trim();
            if (!rangeHeader.startsWith("bytes=")) {
                return rangeNotSatisfiable(imageBytes);
            }

            String spec = rangeHeader.substring("bytes=".length()).trim();
            if (spec.contains(",") || spec.startsWith("-")) {
                return rangeNotSatisfiable(imageBytes);
            }

            List<HttpRange> ranges;
            try {
                // parseRanges throws IllegalArgumentException on specs such as "bytes=abc", which
                // becomes 416 rather than a server error.
                ranges = HttpRange.parseRanges(rangeHeader);
            } catch (IllegalArgumentException ex) {
                return rangeNotSatisfiable(imageBytes);
            }

            if (ranges.size() != 1) {
                return rangeNotSatisfiable(imageBytes);
            }

            HttpRange range = ranges.get(0);
            // Spring clamps an end beyond the image, and an open end, to the last byte. On a
            // 1000-byte image, "bytes=900-1999" and "bytes=900-" both become 900 to 999.
            rangeStart = range.getRangeStart(imageBytes);
            rangeEndInclusive = range.getRangeEnd(imageBytes);
        }

        // A start at or past the size, e.g. "bytes=1000-" on a 1000-byte image, is rejected here
        // with 416.
        if (rangeStart < 0 || rangeStart >= imageBytes || rangeEndInclusive < rangeStart) {
            return rangeNotSatisfiable(imageBytes);
        }

        // The URI is resolved before the body is built, so a missing one yields a plain 500
        // instead of a response that has already promised a Content-Length.
        String nbdUri = transferService.findDiskNbdUri(imageId);
        if (nbdUri == null || nbdUri.isEmpty()) {
            log.error("No NBD URI for transfer {}", imageId);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).build();
        }

        final long readOffset = rangeStart;
        // Both ends are inclusive, so 900 to 999 gives 100 bytes, which is also the declared
        // Content-Length.
        final long readLength = rangeEndInclusive - rangeStart + 1L;
        final long rangeEnd = hasRange ? rangeEndInclusive : readOffset + readLength - 1L;

        HttpHeaders headers = new HttpHeaders();
        headers.set(HttpHeaders.CONTENT_TYPE, MediaType.APPLICATION_OCTET_STREAM_VALUE);
        headers.set(HttpHeaders.CONTENT_DISPOSITION, "attachment");
        headers.setContentLength(readLength);

        // This lambda runs after the method returns, when Spring writes the response, so the NBD
        // session is fetched or opened only then.
        StreamingResponseBody body = outputStream -> {
            try {
                NbdSession session = nbdSessionManager.getOrCreate(imageId, nbdUri);
                session.readRangeTo(readOffset, readLength, outputStream);
                outputStream.flush();
            } catch (IOException e) {
                log.error("NBD read failed for transfer {} (offset={}, len={}): {}",
                        imageId, readOffset, readLength, e.getMessage());
                // The exception is logged with offset and length and rethrown, so a failed read
                // does not end the stream as if it were complete.
                throw e;
            }
        };

        // Only requests that carried a Range header get 206 with a Content-Range such as "bytes
        // 900-999/1000". A full download gets 200 without it.
        if (hasRange) {
            headers.set(HttpHeaders.CONTENT_RANGE,
                    String.format("bytes %d-%d/%d", rangeStart, rangeEnd, imageBytes));
            return ResponseEntity.status(HttpStatus.PARTIAL_CONTENT).headers(headers).body(body);
        }
        return ResponseEntity.ok().headers(headers).body(body);
    }

    // --- GET /images/{imageId}/extents - extent description for disk content ---
    @GetMapping(value = "/ovirt-engine/api/images/{imageId}/extents",
                produces = MediaType.APPLICATION_JSON_VALUE)
    public List<Map<String, Object>> getExtents(
            @PathVariable("imageId") String imageId,
            @RequestParam(value = "context", required = false) String context) {
        // The optional context parameter reaches the service as null when absent, and the returned
        // extent maps are rendered as a JSON array.
        return transferService.describeExtents(imageId, context);
    }

    // --- OPTIONS /images/{imageId} - capability discovery ---
    @RequestMapping(value = "/ovirt-engine/api/images/{imageId}", method = RequestMethod.OPTIONS)
    public ResponseEntity<Void> options(@PathVariable("imageId") String imageId) {
        HttpHeaders headers = new HttpHeaders();
        // These fixed headers never consult the transfer, so the answer is the same for any
        // imageId.
        headers.set("Allow", "GET, PUT, PATCH, OPTIONS");
        headers.set("Accept-Ranges", "bytes");
        return ResponseEntity.ok().headers(headers).build();
    }

    // --- PATCH /images/{imageId} - pass the patch request on to the transfer ---
    @PatchMapping(value = "/ovirt-engine/api/images/{imageId}")
    public ResponseEntity<Void> patchData(
            @PathVariable("imageId") String imageId,
            @RequestBody(required = false) String requestBody,
            javax.servlet.http.HttpServletRequest request) throws IOException {
        // The optional body and both range headers, any of them possibly null, are passed through,
        // and an empty 200 follows once the service returns.
        transferService.patchTransfer(imageId, requestBody, request.getHeader("Content-Range"),
                request.getHeader("Range"));
        return ResponseEntity.ok().build();
    }

}
