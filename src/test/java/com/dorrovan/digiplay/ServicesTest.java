/*
 * Tests the game's HTTP, TCP, texture and sound services against real local endpoints: an
 * in-process HTTP server, TCP server sockets, an asset PNG and Robolectric's media player. Network
 * results arrive from other threads, so await draws frames until the expected game call appears.
 * The tests check what reached the game and also what must not reach it.
 */
package com.dorrovan.digiplay;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import com.sun.net.httpserver.HttpServer;

import host.StandInGL;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;

public class ServicesTest extends GameHarness {
    @Test
    public void httpGetAndPostReachTheGame() throws Exception {
        // Port 0 takes a free port. The handler echoes the method and the body, so each response
        // shows what was sent.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            if (exchange.getRequestURI().getPath().equals("/slow")) {
                // /slow holds its reply for a second so a request can be closed while it still
                // waits.
                try { Thread.sleep(1000); } catch (InterruptedException e) { }
            }
            byte[] body = (exchange.getRequestMethod() + ":" + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            // A null body is expected to send a GET with no body.
            HttpRequest.createRequest(7, url + "/", null);
            assertEquals("haxeOnHttpResponse(7, GET:)", await("haxeOnHttpResponse(7,"));
            // A body makes it a POST and arrives unchanged.
            HttpRequest.createRequest(8, url + "/", "a=1&b=two+words");
            assertEquals("haxeOnHttpResponse(8, POST:a=1&b=two+words)", await("haxeOnHttpResponse(8,"));
            // A body with a raw space still POSTs, but the server is expected to see an empty
            // body.
            HttpRequest.createRequest(11, url + "/", "b=not encoded");
            assertEquals("haxeOnHttpResponse(11, POST:)", await("haxeOnHttpResponse(11,"));
            // Closing request 10 right after creating it must keep its reply from ever reaching
            // the game.
            HttpRequest.closeRequest(HttpRequest.createRequest(10, url + "/slow", null));
            int refused;
            // Opening and closing a server socket yields a port that most likely has no listener,
            // so the connection is refused.
            try (ServerSocket closed = new ServerSocket(0)) {
                refused = closed.getLocalPort();
            }
            HttpRequest.createRequest(9, "http://127.0.0.1:" + refused + "/", null);
            // A failed request reports null as its body.
            assertEquals("haxeOnHttpResponse(9, null)", await("haxeOnHttpResponse(9,"));
            // 1.5 s outlasts the 1 s delay of /slow, so any reply for 10 would be queued by the
            // frame that follows.
            Thread.sleep(1500);
            frame();
            assertTrue(received("haxeOnHttpResponse(10,").isEmpty());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void tcpSocketEventsReachTheGame() throws Exception {
        // A backlog of 2 covers the two connections this test makes.
        try (ServerSocket server = new ServerSocket(0, 2, java.net.InetAddress.getByName("127.0.0.1"))) {
            GameActivity.createSocket(5, "127.0.0.1", server.getLocalPort());
            Socket peer = server.accept();
            // Type 0 reports the connection, with no data and length 0.
            assertEquals("haxeOnTCPSocketEvent(5, 0, null, 0)", await("haxeOnTCPSocketEvent(5, 0"));
            // Only the first 4 of the 5 bytes are written, so the peer reads ping.
            GameActivity.writeSocket(5, "ping!".getBytes(StandardCharsets.UTF_8), 4);
            InputStream in = peer.getInputStream();
            assertEquals("ping", new String(in.readNBytes(4), StandardCharsets.UTF_8));
            OutputStream out = peer.getOutputStream();
            out.write("pong".getBytes(StandardCharsets.UTF_8));
            out.flush();
            // Type 2 carries the received text and its byte count.
            assertEquals("haxeOnTCPSocketEvent(5, 2, pong, 4)", await("haxeOnTCPSocketEvent(5, 2"));
            peer.close();
            // When the peer closes, type 1 follows.
            assertEquals("haxeOnTCPSocketEvent(5, 1, null, 0)", await("haxeOnTCPSocketEvent(5, 1"));

            GameActivity.createSocket(6, "127.0.0.1", server.getLocalPort());
            Socket second = server.accept();
            await("haxeOnTCPSocketEvent(6, 0");
            // The socket is closed locally before the peer closes. After 300 ms and a frame, the
            // connect event must still be the only event for 6.
            GameActivity.closeSocket(6);
            second.close();
            Thread.sleep(300);
            frame();
            assertEquals(1, received("haxeOnTCPSocketEvent(6,").size());
        }
    }

    @Test
    public void texturesAreUploadedWithTheirSurfaceSizes() throws Exception {
        GameActivity.loadTexture(1, "tex.png");
        // tex.png is 3 by 5. Without the NPOT extension the surface size rounds up to powers of
        // two, 4 by 8.
        assertEquals("haxeCompleteTexture(1, 1, 3, 5, 4, 8)", received("haxeCompleteTexture").get(0));
        byte[] png = GameActivity.getResource("tex.png");
        // Bytes one to three of any PNG file spell PNG, so getResource returns the raw file.
        assertEquals("PNG", new String(png, 1, 3, StandardCharsets.US_ASCII));
        assertNull(GameActivity.getResource("missing.png"));

        // -1 makes the extension check run again, now against a GL that lists GL_OES_texture_npot.
        GameActivity.npotExtension = -1;
        GameView.gl = StandInGL.create("GL_EXT_a GL_OES_texture_npot");
        GameActivity.decodeTexture(2, png);
        GameActivity.decodeTexture(3, null);
        GameActivity.loadTexture(4, "missing.png");
        // With NPOT support the surface keeps the image size, 3 by 5.
        assertEquals("haxeCompleteTexture(2, 1, 3, 5, 3, 5)", received("haxeCompleteTexture").get(1));
        // Null data and a missing file both complete with zeros and throw nothing.
        assertEquals("haxeCompleteTexture(3, 0, 0, 0, 0, 0)", received("haxeCompleteTexture").get(2));
        assertEquals("haxeCompleteTexture(4, 0, 0, 0, 0, 0)", received("haxeCompleteTexture").get(3));
    }

    @Test
    public void soundsAndMusicFollowPauseAndResume() throws Exception {
        int beep = Sound.load("beep");
        int missing = Sound.load("missing");
        // Right after load, play returns -1; the loop then waits up to 5 s until neither id reads
        // -99 from getSoundPoolId.
        assertEquals(-1, Sound.play(beep));
        for (int i = 0; i < 500 && (Sound.getSoundPoolId(beep) == -99 || Sound.getSoundPoolId(missing) == -99); i++) {
            Thread.sleep(10);
        }
        assertTrue(Sound.play(beep) > 0);
        // A missing sound and an unknown id both play as -1, and stopping a stream throws nothing.
        assertEquals(-1, Sound.play(missing));
        assertEquals(-1, Sound.play(12345));
        Sound.stop(1);

        // Gives every source a one-second length and no preparation delay, so the player can start
        // at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        Sound.playMusic("beep.wav", true);
        assertTrue(Sound.mediaPlayer.isPlaying() && Sound.mediaPlayer.isLooping());
        Sound.setMusicVolume(0.5);
        assertEquals(0.5f, shadowOf(Sound.mediaPlayer).getLeftVolume(), 0.001);
        // Pausing the activity is expected to make sound effects return -1 and pause the music;
        // resume restarts it.
        controller.pause();
        assertEquals(-1, Sound.play(beep));
        assertFalse(Sound.mediaPlayer.isPlaying());
        controller.resume();
        assertTrue(Sound.mediaPlayer.isPlaying());
        ShadowMediaPlayer played = shadowOf(Sound.mediaPlayer);
        // ASSERT makes any call in an invalid state fail, so stopMusic is checked to release the
        // player cleanly into END and clear the field.
        played.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);
        Sound.stopMusic();
        assertNull(Sound.mediaPlayer);
        assertEquals(ShadowMediaPlayer.State.END, played.getState());
    }
}
