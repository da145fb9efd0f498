/*
 * Reader page, loaded by views/ReaderWebView in each of the three WebViews of the reader (left,
 * centre and right page). Each WebView shows ONE page: the page at a location (position 0), the
 * page after it (1) or the page before it (-1). A location is
 * {chapterIndex, startOffset, endOffset}, the offsets being the fractions of the chapter where the
 * page starts and ends (0 on a chapter's first page, 1 at the end of its last page).
 *
 * Native -> page: prepareReader(...), reader.*, reader.dataSource.*, highlightsAPI.* (see the
 * public API at the end). Page -> native: the AndroidManager bridge (manager/JavaScriptManager).
 * Functions called through loadUrl("javascript:...") must return undefined, or the WebView would
 * replace the page with the returned value.
 */
(function () {
    'use strict';

    var FONTS = {
        Lato: "'Lato', sans-serif",
        PTSerif: "'PT Serif', 'PTSerif', serif",
        NotoSerif: "'Noto Serif', 'NotoSerif', serif",
        Quattrocento: "'Quattrocento', serif"
    };
    var CALLBACK = 'reader.dataSource.chapterLoaded';
    var EPS = 1e-6;

    var st = {
        config: {}, chapters: [], userId: null, waiting: {}, job: 0,
        ci: -1, page: 0, pages: 1, W: 0,
        loc: {chapterIndex: 0, startOffset: 0, endOffset: 0},
        fontSize: 16, family: 'Lato', night: false, sel: null, formShown: false
    };
    var content;

    function $(id) { return document.getElementById(id); }

    /** Calls AndroidManager.name(data, second); data is sent as JSON unless it is a string. */
    function bridge(name, data, second) {
        var am = window.AndroidManager;
        var arg = typeof data === 'string' ? data : JSON.stringify(data);
        if (am && am[name]) {
            am[name](arg, second === undefined ? null : second);
        } else if (window.console) {
            console.log('AndroidManager.' + name + ' ' + arg);
        }
    }

    // ------------------------------------------------------------------ chapters

    function isBlocked(c) { return !!c && String(c.blocked).toLowerCase() === 'true'; }

    function isFull(c) {
        return isBlocked(c) || c._loaded || (typeof c.content === 'string' && c.content !== '');
    }

    function cur() { return st.chapters[st.ci]; }

    function normChapter(c) {
        c = c || {};
        (c.highlights || []).forEach(function (h) {
            h.id = String(h.id);
            h.note = h.note == null ? '' : String(h.note);
            h.xpath = h.xpath == null ? '' : String(h.xpath);
            h.text = h.text == null ? '' : String(h.text);
            h.percent = +h.percent || 0;
        });
        return c;
    }

    function indexOfChapter(c, pending) {
        var i;
        for (i = 0; c.id != null && i < st.chapters.length; i++) {
            if (String(st.chapters[i].id) === String(c.id)) return i;
        }
        if (c.play_order > 0 && c.play_order <= st.chapters.length) return c.play_order - 1;
        for (i in st.waiting) if (pending) return +i;
        return -1;
    }

    /** Copies the fields of c into the model's chapter, keeping known content if c has none. */
    function merge(i, c) {
        var o = st.chapters[i] || {};
        for (var k in c) {
            if (c[k] != null && !(k === 'content' && !c[k] && o.content)) o[k] = c[k];
        }
        st.chapters[i] = normChapter(o);
    }

    /** Runs fn once chapter ci has its content, asking Java for it (downloadEditionChapter). */
    function withChapter(ci, fn) {
        var c = st.chapters[ci];
        if (!c) return;
        if (isFull(c)) { fn(); return; }
        if (st.waiting[ci]) { st.waiting[ci].push(fn); return; }
        st.waiting[ci] = [fn];
        bridge('downloadEditionChapter', [c.id, ci], CALLBACK);
    }

    function chapterLoaded(data) {
        if (typeof data === 'string') data = JSON.parse(data);
        if (!data) return;
        var i = indexOfChapter(data, true);
        if (i < 0) return;
        merge(i, data);
        st.chapters[i]._loaded = true;
        var fns = st.waiting[i] || [];
        delete st.waiting[i];
        fns.forEach(function (fn) { fn(); });
    }

    /** Splits an HTML document into its body markup and its head styles. */
    function bodyOf(html) {
        if (!/<(html|head|body)[\s>]/i.test(html)) return {html: html, css: ''};
        var doc = new DOMParser().parseFromString(html, 'text/html'), css = '';
        [].forEach.call(doc.querySelectorAll('head style, head link[rel~="stylesheet"]'), function (n) {
            css += n.outerHTML;
        });
        return {html: doc.body ? doc.body.innerHTML : '', css: css};
    }

    // ------------------------------------------------------------------ styles and layout

    function applyStyles(size, family) {
        if (+size > 0) st.fontSize = +size;
        if (family) st.family = String(family);
        var stack = FONTS[st.family] || ("'" + st.family.replace(/'/g, '') + "', serif");
        $('reader-fonts').textContent = '#content, #content *:not(code):not(pre):not(kbd):not(samp)'
            + ' { font-family: ' + stack + ' !important; }';
        content.style.fontSize = st.fontSize + 'px';
    }

    /** The edition's css entries: URLs become stylesheet links, anything else is CSS text. */
    function bookCss(list) {
        var box = $('book-css');
        box.innerHTML = '';
        (list || []).forEach(function (s) {
            s = String(s || '').trim();
            if (!s) return;
            var isUrl = !/[{}\s]/.test(s) && (/^(https?|content|file):|^\//i.test(s) || /\.css([?#]|$)/i.test(s));
            var el = document.createElement(isUrl ? 'link' : 'style');
            if (isUrl) { el.rel = 'stylesheet'; el.href = s; } else { el.textContent = s; }
            box.appendChild(el);
        });
    }

    function setNight(on) {
        on = on === true || on === 'true';
        if (on !== st.night) {
            st.night = on;
            bridge('nightMode', [String(st.config.book ? st.config.book.id : ''), on ? 'on' : 'off']);
        }
        document.body.className = on ? 'night' : '';
    }

    /** Sizes the columns to the viewport and counts the chapter's pages. */
    function layout() {
        var W = window.innerWidth, H = window.innerHeight;
        var mx = Math.max(12, Math.round(W * 0.06)), my = Math.max(16, Math.round(H * 0.05));
        var cs = content.style, colH = H - 2 * my;
        cs.left = mx + 'px';
        cs.top = my + 'px';
        cs.width = (W - 2 * mx) + 'px';
        cs.height = colH + 'px';
        cs.webkitColumnWidth = cs.columnWidth = (W - 2 * mx) + 'px';
        cs.webkitColumnGap = cs.columnGap = (2 * mx) + 'px';
        $('reader-layout').textContent = '#content img, #content svg, #content video { max-height: ' + colH + 'px; }';
        st.W = W;
        st.pages = Math.max(1, Math.ceil((content.scrollWidth + 2 * mx) / W - 0.05));
        var last = content.lastElementChild, rs = last ? last.getClientRects() : [];
        if (rs.length) {
            st.pages = Math.max(st.pages, Math.floor((rs[rs.length - 1].left - content.getBoundingClientRect().left + 1) / W) + 1);
        }
    }

    function pageOf(offset) {
        return Math.min(st.pages - 1, Math.max(0, Math.floor(offset * st.pages + EPS)));
    }

    /** Shows page p; unless keep, the shown page becomes the location (st.loc). */
    function showPage(p, keep) {
        p = Math.min(st.pages - 1, Math.max(0, p));
        st.page = p;
        content.style.webkitTransform = content.style.transform = 'translateX(' + (-p * st.W) + 'px)';
        if (!keep) st.loc = {chapterIndex: st.ci, startOffset: p / st.pages, endOffset: (p + 1) / st.pages};
    }

    function relayout() {
        if (st.ci < 0 || !window.innerWidth) return;
        layout();
        showPage(pageOf(st.loc.startOffset), true);
    }

    function fontsReady(cb) {
        void content.offsetWidth;
        if (document.fonts && document.fonts.ready) document.fonts.ready.then(cb, cb); else cb();
    }

    /** Waits for the chapter's images (3 s at most) and fonts, so the page count is right. */
    function settle(cb) {
        var imgs = [].filter.call(content.getElementsByTagName('img'), function (i) { return !i.complete; });
        var left = imgs.length + 1, done = false;
        function one() {
            if (--left <= 0 && !done) { done = true; fontsReady(cb); }
        }
        imgs.forEach(function (i) {
            i.addEventListener('load', one);
            i.addEventListener('error', one);
        });
        setTimeout(function () { left = 0; one(); }, 3000);
        one();
    }

    /** Renders chapter ci (a blocked chapter shows nothing), marks its highlights, lays it out. */
    function render(ci, cb) {
        var c = st.chapters[ci], doc = bodyOf(isBlocked(c) ? '' : String(c.content || ''));
        st.ci = ci;
        st.sel = null;
        $('chapter-css').innerHTML = doc.css;
        content.innerHTML = doc.html;
        markAll();
        settle(function () { layout(); cb(); });
    }

    function whenSized(fn) {
        if (window.innerWidth > 0 && window.innerHeight > 0) fn();
        else setTimeout(function () { whenSized(fn); }, 50);
    }

    function normLoc(loc) {
        loc = loc || {};
        var n = st.chapters.length;
        return {
            chapterIndex: Math.min(Math.max(0, (loc.chapterIndex | 0)), Math.max(0, n - 1)),
            startOffset: +loc.startOffset || 0,
            endOffset: +loc.endOffset || 0
        };
    }

    /** Shows the page at loc moved by pos pages (-1, 0, 1) and reports it ('init' or 'move'). */
    function go(loc, pos, kind) {
        var job = ++st.job;
        loc = normLoc(loc);
        var ci = loc.chapterIndex, off = loc.startOffset, d = pos | 0;
        if (!st.chapters.length) return;
        if (d > 0 && loc.endOffset >= 1 - EPS && ci + 1 < st.chapters.length) { ci++; off = 0; d = 0; }
        else if (d < 0 && off <= EPS && ci > 0) { ci--; off = 1; d = 0; }
        open(ci, off, d, kind, job);
    }

    function open(ci, off, d, kind, job) {
        withChapter(ci, function () {
            if (job !== st.job) return;
            render(ci, function () {
                if (job !== st.job) return;
                var p = pageOf(off) + d;
                if (p >= st.pages && ci + 1 < st.chapters.length) { open(ci + 1, 0, 0, kind, job); return; }
                if (p < 0 && ci > 0) { open(ci - 1, 1, 0, kind, job); return; }
                showPage(p);
                var loc = JSON.stringify([st.loc]);
                bridge(kind === 'init' ? 'readerDidInitialize' : 'readerDidMoveToLocation', loc);
                bridge('didMoveToPage', [st.loc, st.page + 1, st.pages]);
            });
        });
    }

    // ------------------------------------------------------------------ text positions

    function isHL(n) { return !!n && n.nodeType === 1 && n.nodeName === 'SPAN' && /(^|\s)hl(\s|$)/.test(n.className); }

    /** Characters of the chapter text before (node, off): unchanged by highlight spans. */
    function gOff(node, off, root) {
        var r = (root || content).ownerDocument.createRange();
        r.setStart(root || content, 0);
        r.setEnd(node, off);
        return r.toString().length;
    }

    /** Element path from the chapter root, e.g. /div[1]/p[3]; highlight spans are not counted. */
    function pathOf(el) {
        var parts = [];
        for (; el && el !== content; el = el.parentNode) {
            var i = 1;
            for (var s = el.previousElementSibling; s; s = s.previousElementSibling) {
                if (s.localName === el.localName && !isHL(s)) i++;
            }
            parts.unshift(el.localName + '[' + i + ']');
        }
        return '/' + parts.join('/');
    }

    function resolvePath(path) {
        var el = content, parts = String(path || '').split('/').filter(Boolean);
        while (parts.length && /^(html|body)(\[1\])?$/i.test(parts[0])) parts.shift();
        for (var i = 0; i < parts.length; i++) {
            var m = /^([\w:-]+)(?:\[(\d+)\])?$/.exec(parts[i]);
            if (!m) break;
            var k = +(m[2] || 1), found = null;
            for (var c = el.firstElementChild; c && !found; c = c.nextElementSibling) {
                if (!isHL(c) && c.localName.toLowerCase() === m[1].toLowerCase() && --k === 0) found = c;
            }
            if (!found) return null;
            el = found;
        }
        return el;
    }

    /** "path:offset" for a selection end: its element path and the characters before it there. */
    function point(node, g) {
        var el = node.nodeType === 1 ? node : node.parentNode;
        while (isHL(el)) el = el.parentNode;
        return pathOf(el) + ':' + (g - gOff(el, 0));
    }

    /** A highlight's [start, end) in chapter characters, from "path:off,path:off" or its text. */
    function hlRange(h) {
        var parts = h.xpath.split(',');
        var at = function (s) {
            var k = s.lastIndexOf(':'), el = k >= 0 && /^\d+$/.test(s.slice(k + 1)) ? resolvePath(s.slice(0, k)) : null;
            return el ? gOff(el, 0) + (+s.slice(k + 1)) : null;
        };
        if (parts.length === 2) {
            var a = at(parts[0]), b = at(parts[1]);
            if (a != null && b != null && b > a) return [a, b];
        }
        var el = resolvePath(parts[0].split(':')[0]) || content, i = h.text ? el.textContent.indexOf(h.text) : -1;
        return i < 0 ? null : [gOff(el, 0) + i, gOff(el, 0) + i + h.text.length];
    }

    function wrap(gs, ge, id) {
        var w = document.createTreeWalker(content, 4, null, false), list = [], n, pos = 0;
        while ((n = w.nextNode())) list.push(n);
        list.forEach(function (t) {
            var len = t.data.length, s = Math.max(gs, pos) - pos, e = Math.min(ge, pos + len) - pos;
            pos += len;
            if (s >= e || /^(style|script)$/i.test(t.parentNode.nodeName) || !/\S/.test(t.data.slice(s, e))) return;
            if (e < len) t.splitText(e);
            if (s > 0) t = t.splitText(s);
            var sp = document.createElement('span');
            sp.className = 'hl';
            sp.setAttribute('data-id', id);
            t.parentNode.insertBefore(sp, t);
            sp.appendChild(t);
        });
    }

    /** Removes the marks of highlight id (all marks when id is null). */
    function unwrap(id) {
        [].slice.call(content.querySelectorAll('span.hl')).forEach(function (sp) {
            if (id != null && sp.getAttribute('data-id') !== String(id)) return;
            var p = sp.parentNode;
            while (sp.firstChild) p.insertBefore(sp.firstChild, sp);
            p.removeChild(sp);
            p.normalize();
        });
    }

    function markAll() {
        unwrap(null);
        var c = cur();
        if (!c || isBlocked(c)) return;
        (c.highlights || []).forEach(function (h) {
            var r = hlRange(h);
            if (r) wrap(r[0], r[1], h.id);
        });
    }

    function rectOf(x) {
        var rs = x.getClientRects();
        return rs.length ? rs[0] : x.getBoundingClientRect();
    }

    /** Page (of the shown chapter) on which a client rect lies. */
    function pageAt(rect) {
        var p = Math.floor((rect.left - content.getBoundingClientRect().left + 1) / st.W);
        return Math.min(st.pages - 1, Math.max(0, p || 0));
    }

    // ------------------------------------------------------------------ highlights

    /** JSON of a highlight, with "percent" always written as a decimal (Java reads a Double). */
    function hlJSON(h) {
        return JSON.stringify(h).replace(/"percent":(-?\d+)([,}])/g, '"percent":$1.0$2');
    }

    function findHL(ci, id) {
        var list = (st.chapters[ci] || {}).highlights || [];
        for (var i = 0; i < list.length; i++) if (list[i].id === String(id)) return i;
        return -1;
    }

    /** Keeps the current selection (for create) and sends its text to textHighlight. */
    function getText() {
        var s = window.getSelection(), r = s && s.rangeCount ? s.getRangeAt(0) : null;
        st.sel = null;
        if (!r || r.collapsed || !content.contains(r.commonAncestorContainer)) return;
        var text = r.toString();
        if (!text.trim()) return;
        var gs = gOff(r.startContainer, r.startOffset), ge = gOff(r.endContainer, r.endOffset);
        st.sel = {
            ci: st.ci, gs: gs, ge: ge, text: text,
            xpath: point(r.startContainer, gs) + ',' + point(r.endContainer, ge),
            percent: (pageAt(rectOf(r)) + 0.5) / st.pages
        };
        bridge('textHighlight', [text]);
    }

    function createHighlight(note) {
        var s = st.sel, c = cur();
        if (!s || !c || s.ci !== st.ci) return;
        c.highlights = c.highlights || [];
        var h = {
            id: 'tmp' + Date.now(), percent: s.percent, note: note == null ? '' : String(note),
            xpath: s.xpath, text: s.text, chapter_index: st.ci, timestamp: Math.floor(Date.now() / 1000)
        };
        c.highlights.push(h);
        wrap(s.gs, s.ge, h.id);
        st.sel = null;
        bridge('createHighlight', [hlJSON(h), st.ci, c.highlights]);
    }

    function updateHighlightNote(id, ci, note) {
        withChapter(ci, function () {
            var c = st.chapters[ci], i = findHL(ci, id);
            if (i >= 0) c.highlights[i].note = note == null ? '' : String(note);
            bridge('updateHighlight', [String(id), ci, c.highlights || []]);
        });
    }

    function destroyHighlight(id, ci) {
        withChapter(ci, function () {
            var c = st.chapters[ci], i = findHL(ci, id);
            if (i >= 0) c.highlights.splice(i, 1);
            if (ci === st.ci) unwrap(id);
            bridge('destroyHighlight', [String(id), ci, c.highlights || []]);
        });
    }

    function refreshHighlights(json, index) {
        var ci = +index, c = st.chapters[ci];
        if (!c) return;
        c.highlights = typeof json === 'string' ? JSON.parse(json) : (json || []);
        normChapter(c);
        if (ci === st.ci) markAll();
    }

    function updateId(tmpId, newId) {
        st.chapters.forEach(function (c) {
            (c.highlights || []).forEach(function (h) { if (h.id === String(tmpId)) h.id = String(newId); });
        });
        [].forEach.call(content.querySelectorAll('span.hl'), function (sp) {
            if (sp.getAttribute('data-id') === String(tmpId)) sp.setAttribute('data-id', String(newId));
        });
    }

    // ------------------------------------------------------------------ bookmarks

    function onPage(b) {
        b = +b;
        return b >= st.loc.startOffset - EPS && (b < st.loc.endOffset - EPS || st.loc.endOffset >= 1 - EPS);
    }

    function checkBookmarks() {
        var c = cur();
        bridge('checkBookmark', [String(!!c && (c.bookmarks || []).some(onPage))]);
    }

    function createBookmark() {
        var c = cur();
        if (!c) return;
        c.bookmarks = c.bookmarks || [];
        if (c.bookmarks.some(onPage)) return;
        c.bookmarks.push(st.loc.startOffset);
        bridge('createBookmark', [c.id, st.ci, st.loc.startOffset, st.loc.endOffset, c.bookmarks]);
    }

    function destroyBookmark() {
        var c = cur();
        if (!c) return;
        var gone = (c.bookmarks || []).filter(onPage);
        if (!gone.length) return;
        c.bookmarks = c.bookmarks.filter(function (b) { return !onPage(b); });
        bridge('destroyBookmark', [c.id, st.ci, +gone[0], st.loc.endOffset, c.bookmarks]);
    }

    function destroyBookmarkByPercent(percent, ci) {
        withChapter(ci, function () {
            var c = st.chapters[ci];
            c.bookmarks = (c.bookmarks || []).filter(function (b) { return Math.abs(b - percent) > EPS; });
            bridge('destroyBookmark', [c.id, ci, +percent, +percent, c.bookmarks]);
        });
    }

    // ------------------------------------------------------------------ links, notes, forms

    function decode(s) {
        try { return decodeURIComponent(s); } catch (e) { return s; }
    }

    function chapterByHref(file) {
        file = decode(file).split('?')[0];
        var base = file.split('/').pop(), bare = base.replace(/\.\w+$/, '');
        for (var i = 0; i < st.chapters.length; i++) {
            var code = String(st.chapters[i].code || ''), cb = code.split('/').pop();
            if (code && (code === file || cb === base || cb.replace(/\.\w+$/, '') === bare)) return i;
        }
        return -1;
    }

    function byId(root, id) {
        var all = root.getElementsByTagName('*');
        for (var i = 0; i < all.length; i++) {
            if (all[i].id === id || all[i].getAttribute('name') === id) return all[i];
        }
        return null;
    }

    /** The note or passage a link points to: its HTML and where it lies in its chapter. */
    function findNote(ci, frag) {
        var c = st.chapters[ci], root = content, el, percent;
        if (ci !== st.ci) {
            if (!c || !c.content || isBlocked(c)) return null;
            root = new DOMParser().parseFromString(String(c.content), 'text/html').body;
        }
        el = byId(root, frag);
        if (!el) return null;
        while (el.parentNode && el.parentNode !== root && el.textContent.replace(/\s/g, '').length < 3) el = el.parentNode;
        percent = root === content ? (pageAt(rectOf(el)) + 0.5) / st.pages
            : gOff(el, 0, root) / Math.max(1, root.textContent.length);
        return {html: el.outerHTML, percent: percent};
    }

    function followLink(a) {
        var href = a.getAttribute('href'), c = cur() || {};
        if (/^[a-z][\w+.-]*:/i.test(href) && !/^(file|content):/i.test(href)) {
            bridge('followLink', [String(st.config.book ? st.config.book.id : ''), String(c.id), href]);
            return;
        }
        var k = href.indexOf('#'), file = k < 0 ? href : href.slice(0, k);
        var frag = k < 0 ? '' : decode(href.slice(k + 1));
        var ci = file ? chapterByHref(file) : st.ci;
        if (ci < 0) return;
        var note = frag ? findNote(ci, frag) : null;
        if (note) bridge('clickNote', [st.chapters[ci].code, note.html, note.percent.toFixed(4)]);
        else bridge('clickIndex', [st.chapters[ci].code]);
    }

    function onClick(e) {
        for (var n = e.target; n && n !== content; n = n.parentNode) {
            if (n.nodeName === 'A' && n.getAttribute('href')) {
                e.preventDefault();
                followLink(n);
                return;
            }
            if (isHL(n)) {
                bridge('clickHighlight', [n.getAttribute('data-id')]);
                return;
            }
        }
    }

    /** Shows the edition's form (formInfo) once when the reader is in its chapter. */
    function maybeShowForm(ci) {
        var f = st.config.formInfo, c = st.chapters[ci], key;
        if (st.formShown || !f || String(f.showUser) !== 'true' || !f.formCode || !c
            || (String(c.code) !== String(f.chapterForm) && String(c.id) !== String(f.chapterForm))) return;
        st.formShown = true;
        key = 'form_' + st.userId + '_' + f.formCode;
        try {
            if (localStorage.getItem(key)) return;
            localStorage.setItem(key, '1');
        } catch (e) { /* no storage: shown once per page load */ }
        var url = String(f.baseUrl || '') + f.formCode;
        bridge('showForm', /</.test(f.formCode) ? String(f.formCode)
            : '<!DOCTYPE html><html><body style="margin:0"><iframe src="' + url.replace(/"/g, '&quot;')
            + '" style="border:0;width:100%;height:100%"></iframe></body></html>');
    }

    function pageLabel(loc) {
        loc = loc ? normLoc(loc) : st.loc;
        var c = st.chapters[loc.chapterIndex] || {}, cp = +c.chapter_pages || 0, label;
        if (cp > 0) label = (+c.previous_chapters_pages || 0) + Math.min(cp, Math.floor(loc.startOffset * cp + EPS) + 1);
        else label = loc.chapterIndex === st.ci ? pageOf(loc.startOffset) + 1 : 1;
        bridge('pageLabelChange', [String(label)]);
        maybeShowForm(loc.chapterIndex);
    }

    // ------------------------------------------------------------------ public API

    /**
     * First call (JavaScriptManager.callPrepareReader): config is the Edition (far chapters hold
     * only id, blocked and code), pageId the user's timestamp, position -1/0/1, location the
     * location to show (null: the edition's reader_session), userId the user's id.
     */
    window.prepareReader = function (config, pageId, position, location, userId) {
        init();
        st.config = config || {};
        st.userId = userId;
        st.chapters = (st.config.chapters || []).map(normChapter);
        st.waiting = {};
        applyStyles(st.config.font_size, st.config.font_family);
        bookCss(st.config.css);
        whenSized(function () { go(location || st.config.reader_session, position, 'init'); });
    };

    window.reader = {
        setFontSize: function (size, final) {
            applyStyles(size, null);
            relayout();
            if (final === true || final === 'true') bridge('fontSizeChange', [JSON.stringify(st.loc)]);
        },
        setFontFamily: function (family, final) {
            applyStyles(null, family);
            fontsReady(relayout);
            if (final === true || final === 'true') bridge('fontFamilyChange', [JSON.stringify(st.loc)]);
        },
        setNightMode: function (on) { setNight(on); },
        resetSelection: function () { var s = window.getSelection(); if (s) s.removeAllRanges(); },
        createBookmark: function () { createBookmark(); },
        destroyBookmark: function () { destroyBookmark(); },
        checkBookmarks: function () { checkBookmarks(); },
        dataSource: {
            /** Reload (ReaderWebView.syncChaptersJS): fresh chapters, location, position, styles. */
            syncAndMove: function (chapters, location, position, styles) {
                (chapters || []).forEach(function (c) {
                    var i = indexOfChapter(c);
                    if (i >= 0) merge(i, c);
                });
                st.waiting = {};
                if (styles) applyStyles(styles.font_size, styles.font_family);
                whenSized(function () { go(location || st.loc, position, 'move'); });
            },
            chapterLoaded: function (data) { chapterLoaded(data); },
            getPageLabel: function (location) { pageLabel(location); },
            refreshHighlights: function (json, index) { refreshHighlights(json, index); },
            updateHighlightNote: function (id, ci, note) { updateHighlightNote(id, +ci, note); },
            destroyHighlight: function (id, ci) { destroyHighlight(id, +ci); },
            destroyBookmarkByPercent: function (percent, ci) { destroyBookmarkByPercent(+percent, +ci); }
        }
    };

    window.highlightsAPI = {
        getText: function () { getText(); },
        create: function (note) { createHighlight(note); },
        updateId: function (tmpId, newId) { updateId(tmpId, newId); }
    };

    function init() {
        if (content) return;
        content = $('content');
        content.addEventListener('click', onClick);
        window.addEventListener('resize', relayout);
    }

    document.addEventListener('DOMContentLoaded', init);
})();
