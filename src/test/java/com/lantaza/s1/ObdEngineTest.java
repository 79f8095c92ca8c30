/*
 * Exercises the OBD layer without a vehicle: ObdCommandQueue over a fake transport, ObdDiagnostics
 * over a map of canned replies, and the static parsers for replies, readiness, VIN and the probe
 * whitelist. Inputs are written as adapter-style hex text with carriage returns and a trailing
 * prompt. ObdTrace is installed into a temporary folder so the queue's trace file can be read back
 * and checked.
 */
package com.lantaza.s1;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/** The OBD engine's queue, reply parsing, trouble codes and the AI probe whitelist. */
public class ObdEngineTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void queueKeepsOneCommandInFlightAndTracesEveryFrame() throws Exception {
        // inFlight counts sends under way and most keeps the peak; a peak of 1 shows the queue
        // never overlapped two sends from the four callers.
        final AtomicInteger inFlight = new AtomicInteger();
        final AtomicInteger most = new AtomicInteger();
        ObdCommandQueue queue = new ObdCommandQueue(new ObdCommandQueue.Transport() {
            @Override public String send(String command, long timeoutMs) throws IOException {
                most.accumulateAndGet(inFlight.incrementAndGet(), Math::max);
                // The short sleep widens the window in which a second send would overlap if the
                // queue allowed it.
                try { Thread.sleep(2); } catch (InterruptedException ignored) { }
                inFlight.decrementAndGet();
                // ATSH commands get the refusal reply, 0999 a timeout, and every other command the
                // same 010C reply.
                if (command.startsWith("ATSH")) return "?";
                if (command.equals("0999")) throw new IOException("等待 0999 应答超时");
                return "41 0C 1A F8";
            }
            @Override public void flushStalled() { }
        });
        // Installed before any caller starts, so every frame can go to the trace in the folder.
        ObdTrace.install(folder.getRoot());
        List<Thread> callers = new ArrayList<>();
        for (int t = 0; t < 4; t++) {
            Thread caller = new Thread(() -> {
                for (int i = 0; i < 20; i++) {
                    try { queue.submit("010C", false, 100, 0, true); } catch (IOException ignored) { }
                }
                queue.submitSequence(new String[]{"0105", "010D"}, null, null);
            });
            callers.add(caller);
            caller.start();
        }
        // Four threads each submit 20 single commands and one two-command sequence.
        for (Thread caller : callers) caller.join();
        assertEquals(1, most.get());

        // A refused setting throws but is not a link failure; six link failures degrade.
        try { queue.submit("ATSH 7E1", true, 100, 0, true); } catch (IOException expected) { }
        // The refused ATSH throws but leaves the queue healthy.
        assertFalse(queue.isDegraded());
        // A failed step gives null in its slot and the sequence goes on, so 010C still answers.
        String[] replies = queue.submitSequence(new String[]{"0999", "010C"}, 100L, 0);
        assertNull(replies[0]);
        assertEquals("41 0C 1A F8", replies[1]);
        // Six more 0999 timeouts put the queue into the degraded state; its reason becomes the
        // assertion message.
        for (int i = 0; i < 6; i++) {
            try { queue.submit("0999", false, 100, 0, true); } catch (IOException expected) { }
        }
        assertTrue(queue.degradedReason(), queue.isDegraded());

        // The last three frames end with the TX of 0999 and then a line carrying the timeout
        // message.
        List<ObdFrame> frames = queue.recentFrames(3);
        assertEquals(3, frames.size());
        assertTrue(frames.get(1).isTx());
        assertTrue(frames.get(2).line().contains("0999（等待 0999 应答超时）"));
        // Flushing first makes sure the file on disk holds the frames before it is read.
        ObdTrace.get().flush();
        String trace = new String(Files.readAllBytes(ObdTrace.get().currentFile().toPath()), StandardCharsets.UTF_8);
        assertTrue(trace.contains(" TX 010C"));
        assertTrue(trace.contains(" RX 41 0C 1A F8"));
    }

    @Test
    public void troubleCodesDecodeInBothFormsAndAClearIsConfirmedByReadingBack() {
        final Map<String, String> replies = new HashMap<>();
        ObdDiagnostics diagnostics = new ObdDiagnostics((command, diagnostic, timeoutMs) -> {
            String reply = replies.get(command);
            if (reply == null) throw new IOException("无应答");
            return reply;
        });
        // Mode 03 reply: 43, a count of 2, then two-byte codes. The top two bits pick P, C, B or
        // U, so 0133 is P0133 and C100 is U0100.
        replies.put("03", "43 02 01 33 C1 00\r\r>");
        diagnostics.readCodes();
        assertEquals(ObdDiagnostics.STATE_READ, diagnostics.state());
        assertEquals(Arrays.asList("P0133", "U0100"), codes(diagnostics.codes()));

        // CAN: two ECUs answer, and a multi-frame reply ends in padding.
        replies.put("03", "43 01 01 34\r43 01 C1 01\r>");
        // Each ECU line is read on its own, and the codes are joined in line order.
        diagnostics.readCodes();
        assertEquals(Arrays.asList("P0134", "U0101"), codes(diagnostics.codes()));
        // 00A gives a length of 10 bytes: 43, the count, then four codes; the zero bytes after
        // those 10 are dropped as padding.
        replies.put("03", "00A\r0: 43 04 01 33 02 44\r1: 03 55 04 66 00 00 00\r>");
        diagnostics.readCodes();
        assertEquals(Arrays.asList("P0133", "P0244", "P0355", "P0466"), codes(diagnostics.codes()));

        // Legacy: one zero-padded 43 line per ECU.
        replies.put("03", "43 01 33 00 00 00 00\r43 42 20 81 05 00 00\r>");
        // Zero pairs are skipped. 4220 has top bits 01, so it reads C0220; 8105 has 10, so it
        // reads B0105.
        diagnostics.readCodes();
        assertEquals(Arrays.asList("P0133", "C0220", "B0105"), codes(diagnostics.codes()));

        // 7F 04 22 is a negative reply to the clear with code 22, so the clear fails and the three
        // codes read before are kept.
        replies.put("04", "7F 04 22");
        diagnostics.clearCodes();
        assertEquals(ObdDiagnostics.STATE_FAILED, diagnostics.state());
        assertTrue(diagnostics.reason().contains("NRC 22"));
        assertEquals(3, diagnostics.codes().size());

        // After the positive 44 the codes are read back, and 43 00 with no codes gives the cleared
        // state and an empty list.
        replies.put("04", "44");
        replies.put("03", "43 00");
        diagnostics.clearCodes();
        assertEquals(ObdDiagnostics.STATE_CLEARED, diagnostics.state());
        assertTrue(diagnostics.codes().isEmpty());

        // NO DATA counts as a failed read, not as an empty list.
        replies.put("03", "NO DATA");
        diagnostics.readCodes();
        assertEquals(ObdDiagnostics.STATE_FAILED, diagnostics.state());
    }

    private static List<String> codes(List<ObdDiagnostics.TroubleCode> codes) {
        List<String> out = new ArrayList<>();
        for (ObdDiagnostics.TroubleCode code : codes) out.add(code.code);
        return out;
    }

    @Test
    public void readinessNamesTheMonitorsThatAreNotComplete() {
        // Byte B 07 has bit 3 clear, so this is spark ignition; D 04 sets bit 2, the evaporative
        // system, as incomplete.
        ObdDiagnostics.Readiness spark = ObdDiagnostics.DtcCodec.decodeReadiness("41 01 81 07 65 04");
        assertEquals(6, spark.supported);
        assertEquals(Arrays.asList("蒸发系统"), spark.notReady);
        // Compression ignition: bit 3 of B; misfire incomplete, the particulate filter too.
        ObdDiagnostics.Readiness diesel = ObdDiagnostics.DtcCodec.decodeReadiness("41 01 00 19 C0 40");
        // B 19 sets bit 4, misfire incomplete, and D 40 sets bit 6, which is the particulate
        // filter for diesel.
        assertEquals(Arrays.asList("失火", "颗粒捕集器"), diesel.notReady);
        assertEquals(1, diesel.supported);
        // A reply without the 41 01 header gives null.
        assertNull(ObdDiagnostics.DtcCodec.decodeReadiness("NO DATA"));
    }

    @Test
    public void framesJoinAMultiFrameReplyPerEcuAndFindNegativeResponses() throws Exception {
        // 7E8 starts with 10 14, a first frame of 20 bytes, continued by 21 and 22; 7E9's 06 is a
        // single frame of 6 bytes. Grouping by header gives two messages.
        List<Elm327Response.Frame> frames = Elm327Response.frames(
                "7E8 10 14 49 02 01 57 56 57\r7E9 06 41 00 98 18 00 01\r"
                        + "7E8 21 5A 5A 5A 31 4A 5A 33\r7E8 22 57 30 33 38 36 32 35\r\r>");
        assertEquals(2, frames.size());
        assertEquals("7E8", frames.get(0).header);
        assertEquals(20, frames.get(0).bytes.length);
        // Service 9 answers as 49, then PID 02 and count 01 come before the 17 VIN bytes: 3 plus
        // 17 gives the 20 bytes.
        byte[] vin = Elm327Response.payload(9, new int[]{0x02, 0x01}, frames.get(0).bytes, 17);
        assertEquals("WVWZZZ1JZ3W038625", new String(vin, StandardCharsets.US_ASCII));
        assertArrayEquals(new byte[]{0x41, 0x00, (byte) 0x98, 0x18, 0x00, 0x01}, frames.get(1).bytes);
        // Without CAN every line repeats 49 02 and its sequence number.
        assertEquals("WVWZZZ1JZ3W038625", VinReader.parseVIN("49 02 01 00 00 00 57\r49 02 02 56 57 5A 5A\r"
                + "49 02 03 5A 31 4A 5A\r49 02 04 33 57 30 33\r49 02 05 38 36 32 35\r>"));

        // A 29-bit header is four bytes, joined as 18DAF110; 03 is the length of 7F 22 31.
        List<Elm327Response.Frame> extended = Elm327Response.frames("18 DA F1 10 03 7F 22 31");
        assertEquals("18DAF110", extended.get(0).header);
        // 7F marks a negative response, and the result is the refused service 22 with code 31.
        assertArrayEquals(new int[]{0x22, 0x31}, Elm327Response.negativeResponse(extended.get(0).bytes));
        // summarize turns a reply into a short token: nrc_ plus the code, no_answer for NO DATA,
        // or else the hex with spaces removed.
        assertEquals("nrc_31", ObdProbeContext.summarize("7F 22 31"));
        assertEquals("no_answer", ObdProbeContext.summarize("NO DATA"));
        assertEquals("62F1900102", ObdProbeContext.summarize("62 F1 90 01 02"));
    }

    @Test
    public void probeWhitelistRefusesWritesResetsAndBadHeaders() {
        // The DID gets the service 22 prefix with spaces dropped, and the header is upper-cased.
        ObdProbeAction did = ObdProbeAction.parse("read_did", "7e1", "F1 90", "VIN 在哪");
        assertTrue(did.isUsable());
        assertEquals("22F190", did.command);
        assertEquals("7E1", did.header);
        // Raw commands starting 2E, 11, 27 or 04 are refused: write by identifier, ECU reset,
        // security access and clearing codes.
        assertFalse(ObdProbeAction.parse("raw", "7E0", "2EF19001", "").isUsable());
        assertFalse(ObdProbeAction.parse("raw", "7E0", "1101", "").isUsable());
        assertFalse(ObdProbeAction.parse("raw", "7E0", "2701", "").isUsable());
        assertFalse(ObdProbeAction.parse("raw", "7E0", "04", "").isUsable());
        // A three-digit header is refused for read_pid, while a 29-bit header with a 09 command
        // passes.
        assertFalse(ObdProbeAction.parse("read_pid", "123", "0C", "").isUsable());
        assertTrue(ObdProbeAction.parse("raw", "18DA10F1", "0902", "").isUsable());
        assertEquals(ObdProbeAction.Kind.STOP, ObdProbeAction.parse("stop", null, null, null).kind);

        // A budget of 2 steps: after two advanceStep calls the context is out of budget.
        ObdProbeContext context = new ObdProbeContext("gasoline", 2);
        context.addAttempt("7E1", "22 F1 90", "no_answer");
        // Matching ignores case and spaces, so 7e1 and 22F190 find the attempt stored as 7E1 and
        // 22 F1 90.
        assertTrue(context.hasTried("7e1", "22F190"));
        context.advanceStep();
        context.advanceStep();
        assertTrue(context.outOfBudget());
        // The JSON carries the tried attempts under the tried key.
        assertTrue(context.toJson().contains("\"tried\""));
    }
}
