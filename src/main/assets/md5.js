/*
 * MD5 of a string as 32 lower-case hex digits, the key under which the app's image bridge
 * (NMImage.addImage) names an image URL. The string is hashed as UTF-8.
 */
function md5(text) {
    var bytes = unescape(encodeURIComponent(text));
    var n = bytes.length;
    var words = [];
    var i;
    for (i = 0; i < n; i++) {
        words[i >> 2] |= (bytes.charCodeAt(i) & 0xff) << ((i % 4) * 8);
    }
    words[n >> 2] |= 0x80 << ((n % 4) * 8);
    var total = (((n + 8) >> 6) + 1) * 16;
    for (i = 0; i < total; i++) {
        words[i] = words[i] | 0;
    }
    words[total - 2] = n * 8;

    var shifts = [7, 12, 17, 22, 5, 9, 14, 20, 4, 11, 16, 23, 6, 10, 15, 21];
    var k = [];
    for (i = 0; i < 64; i++) {
        k[i] = Math.floor(Math.abs(Math.sin(i + 1)) * 4294967296) | 0;
    }
    var h0 = 0x67452301, h1 = 0xefcdab89 | 0, h2 = 0x98badcfe | 0, h3 = 0x10325476;
    for (var block = 0; block < total; block += 16) {
        var a = h0, b = h1, c = h2, d = h3;
        for (i = 0; i < 64; i++) {
            var f, g, round = i >> 4;
            if (round === 0) {
                f = (b & c) | (~b & d);
                g = i;
            } else if (round === 1) {
                f = (d & b) | (~d & c);
                g = (5 * i + 1) % 16;
            } else if (round === 2) {
                f = b ^ c ^ d;
                g = (3 * i + 5) % 16;
            } else {
                f = c ^ (b | ~d);
                g = (7 * i) % 16;
            }
            var s = shifts[round * 4 + (i % 4)];
            var sum = (a + f + k[i] + words[block + g]) | 0;
            a = d;
            d = c;
            c = b;
            b = (b + ((sum << s) | (sum >>> (32 - s)))) | 0;
        }
        h0 = (h0 + a) | 0;
        h1 = (h1 + b) | 0;
        h2 = (h2 + c) | 0;
        h3 = (h3 + d) | 0;
    }
    var hex = "";
    [h0, h1, h2, h3].forEach(function (h) {
        for (var j = 0; j < 4; j++) {
            var byte = (h >>> (j * 8)) & 0xff;
            hex += (byte < 16 ? "0" : "") + byte.toString(16);
        }
    });
    return hex;
}
