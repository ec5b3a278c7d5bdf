/*
 * The journal page: the day's budget, recorded moments, the AI journal and its export. Everything
 * native goes through window.FenmetixNative; AI results come back through
 * window.fenmetixNativeResult.
 */
'use strict';
(() => {
  const $ = selector => document.querySelector(selector);
  const native = window.FenmetixNative;
  const SYSTEM = '你是手账编辑。根据用户记下的生活瞬间，写一篇温暖、简短的中文手账。只输出 JSON：' +
    '{"title":"标题","blocks":[{"text":"一段文字","photo":照片序号或null}]}。photo 从 0 开始，对应用户给出的照片顺序。';
  const chosen = new Set();
  let job = '';
  let scene = null;
  let photos = [];
  // The photos of the job asked for; they become the journal's photos when its scene comes.
  let asked = [];

  const today = () => {
    const now = new Date();
    return `${now.getFullYear()}-${String(now.getMonth() + 1).padStart(2, '0')}-${String(now.getDate()).padStart(2, '0')}`;
  };
  const duration = seconds => {
    const whole = Math.max(0, Math.floor(seconds));
    return whole % 60 === 0 ? `${whole / 60} 分钟` : `${Math.floor(whole / 60)} 分 ${whole % 60} 秒`;
  };
  const show = (element, text) => { element.textContent = text; element.hidden = !text; };
  const modal = (text, action, label) => {
    $('#modal-text').textContent = text;
    const button = $('#modal-action');
    button.hidden = !action;
    button.textContent = label || '';
    button.onclick = () => { $('#modal').close(); action(); };
    if (!$('#modal').open) $('#modal').showModal();
  };

  // Budget: time spent in an app opened from here counts for today until the page is back.
  const spentKey = day => `fenmetix-away-${day}`;
  const syncBudget = () => {
    const day = today();
    const away = JSON.parse(localStorage.getItem('fenmetix-away') || 'null');
    if (away && document.visibilityState === 'visible') {
      if (away.day === day) localStorage.setItem(spentKey(day), String(Number(localStorage.getItem(spentKey(day)) || 0) + Date.now() - away.at));
      localStorage.removeItem('fenmetix-away');
    }
    const budget = JSON.parse(native.syncBudget(day, Number(localStorage.getItem(spentKey(day)) || 0)));
    show($('#budget-error'), budget.error || '');
    if (budget.error) return;
    $('#balance').textContent = duration(budget.balance);
    $('#used').textContent = `今天已使用 ${duration(budget.used)}`;
    $('#ready').textContent = budget.ready ? '● 管控已就绪' : '○ 管控尚未就绪，点「管控权限」开启';
    const apps = $('#apps');
    apps.replaceChildren();
    for (const app of budget.apps) {
      const button = document.createElement('button');
      button.type = 'button';
      button.className = 'app';
      button.dataset.id = app.id;
      if (app.icon) {
        const icon = document.createElement('img');
        icon.src = app.icon;
        icon.alt = '';
        button.append(icon);
      }
      button.append(app.name);
      button.addEventListener('click', () => {
        localStorage.setItem('fenmetix-away', JSON.stringify({ day: today(), at: Date.now() }));
        native.openApp(app.id);
      });
      apps.append(button);
    }
  };

  // Moments.
  const listMoments = async () => {
    const list = $('#moments');
    list.replaceChildren();
    for (const moment of await FenmetixPhotos.list()) {
      const item = document.createElement('li');
      item.dataset.id = moment.id;
      const image = document.createElement('img');
      image.src = moment.photo;
      image.alt = moment.note || '照片';
      const note = document.createElement('p');
      note.textContent = moment.note || '（没有写文字）';
      const pick = document.createElement('label');
      const box = document.createElement('input');
      box.type = 'checkbox';
      box.checked = chosen.has(moment.id);
      box.addEventListener('change', () => { if (box.checked) chosen.add(moment.id); else chosen.delete(moment.id); });
      pick.append(box, '写进手账');
      item.append(image, note, pick);
      list.append(item);
    }
  };
  const record = async input => {
    const files = [...input.files];
    input.value = '';
    if (!files.length) return;
    const note = $('#note').value.trim();
    $('#record-status').textContent = '正在保存…';
    try {
      for (const file of files) chosen.add((await FenmetixPhotos.add(file, note)).id);
      $('#note').value = '';
      $('#record-status').textContent = `已记下 ${files.length} 张照片`;
    } catch (error) {
      $('#record-status').textContent = '照片没有保存成功，请换一张再试';
    }
    await listMoments();
  };

  // AI journal.
  const generate = async () => {
    const status = JSON.parse(native.aiStatus());
    if (!status.ready) { modal(`还没有设置 ${status.label} 密钥。`, () => native.configureAI(), '去设置'); return; }
    const moments = (await FenmetixPhotos.list()).filter(moment => chosen.has(moment.id)).reverse();
    if (job) return; // one job at a time: its result is awaited, or it is cancelled first
    if (!moments.length) { show($('#ai-error'), '请先在「记录」里勾选要写进手账的瞬间'); return; }
    asked = moments.map(moment => moment.photo);
    const text = `手账标题：${new Date().getMonth() + 1} 月 ${new Date().getDate()} 日的小日子\n` +
      moments.map((moment, index) => `${index + 1}. ${moment.note || '（照片）'}`).join('\n');
    const body = { messages: [{ role: 'system', content: SYSTEM }, { role: 'user', content: [{ type: 'text', text },
      ...asked.map(url => ({ type: 'image_url', image_url: { url } }))] }] };
    job = crypto.randomUUID();
    show($('#ai-error'), '');
    $('#ai-status').textContent = `正在请 ${status.label} 排版…`;
    $('#cancel').hidden = false;
    native.generate(job, JSON.stringify(body));
  };
  window.fenmetixNativeResult = (id, payload) => {
    if (id !== job) return;
    job = '';
    $('#cancel').hidden = true;
    $('#ai-status').textContent = '';
    if (payload.error) { show($('#ai-error'), payload.error); return; }
    scene = payload.scene;
    photos = asked;
    renderScene();
  };
  const renderScene = () => {
    const page = $('#page');
    page.replaceChildren();
    const title = document.createElement('h2');
    title.contentEditable = 'true';
    title.textContent = scene.title || '';
    title.addEventListener('input', () => { scene.title = title.innerText; });
    page.append(title);
    for (const block of scene.blocks || []) {
      if (Number.isInteger(block.photo) && photos[block.photo]) {
        const image = document.createElement('img');
        image.src = photos[block.photo];
        image.alt = '';
        page.append(image);
      }
      const text = document.createElement('p');
      text.contentEditable = 'true';
      text.textContent = block.text || '';
      text.addEventListener('input', () => { block.text = text.innerText; });
      page.append(text);
    }
    page.hidden = false;
    $('#exports').hidden = false;
  };

  // Export: the journal drawn on a canvas, as a PNG or as a short WebM slideshow.
  const image = url => new Promise((resolve, reject) => {
    const element = new Image();
    element.onload = () => resolve(element);
    element.onerror = reject;
    element.src = url;
  });
  const wrap = (context, text, width) => {
    const lines = [];
    for (const paragraph of String(text).split('\n')) {
      let line = '';
      for (const char of paragraph) {
        if (line && context.measureText(line + char).width > width) { lines.push(line); line = ''; }
        line += char;
      }
      lines.push(line);
    }
    return lines;
  };
  // The photo of each block, loaded once, null where a block has none.
  const pictures = blocks => Promise.all(blocks.map(block => Number.isInteger(block.photo) && photos[block.photo] ? image(photos[block.photo]) : null));
  // Draws the scene from y on, with each block's loaded photo; with draw false it only measures.
  // Returns the height used.
  const layout = (context, width, draw, loaded) => {
    let y = 60;
    context.fillStyle = '#382632';
    context.font = 'bold 48px sans-serif';
    for (const line of wrap(context, scene.title, width - 120)) { if (draw) context.fillText(line, 60, y + 48); y += 64; }
    y += 24;
    for (const [index, block] of (scene.blocks || []).entries()) {
      const picture = loaded[index];
      if (picture) {
        const height = Math.min(720, picture.height * (width - 120) / picture.width);
        if (draw) context.drawImage(picture, 60, y, height * picture.width / picture.height, height);
        y += height + 24;
      }
      context.font = '32px sans-serif';
      for (const line of wrap(context, block.text, width - 120)) { if (draw) context.fillText(line, 60, y + 32); y += 48; }
      y += 32;
    }
    return y + 40;
  };
  const save = (name, mime, dataUrl) => native.exportFile(name, mime, dataUrl.slice(dataUrl.indexOf(',') + 1));
  const stamp = () => today().replaceAll('-', '');
  const exportPng = async () => {
    const canvas = document.createElement('canvas');
    canvas.width = 1080;
    const loaded = await pictures(scene.blocks || []);
    canvas.height = layout(canvas.getContext('2d'), 1080, false, loaded);
    const context = canvas.getContext('2d');
    context.fillStyle = '#fff5e4';
    context.fillRect(0, 0, canvas.width, canvas.height);
    layout(context, 1080, true, loaded);
    save(`攒时光手账-${stamp()}.png`, 'image/png', canvas.toDataURL('image/png'));
  };
  const exportWebm = async () => {
    const canvas = document.createElement('canvas');
    canvas.width = 720;
    canvas.height = 960;
    const context = canvas.getContext('2d');
    // Each slide is drawn whole, its photo loaded before, then handed to the stream as one frame.
    const stream = canvas.captureStream(0);
    const recorder = new MediaRecorder(stream, { mimeType: 'video/webm' });
    const chunks = [];
    recorder.ondataavailable = event => chunks.push(event.data);
    const done = new Promise(resolve => { recorder.onstop = resolve; });
    const slides = [{ text: scene.title, photo: null }, ...(scene.blocks || [])];
    const loaded = await pictures(slides);
    recorder.start();
    for (const [index, slide] of slides.entries()) {
      context.fillStyle = '#fff5e4';
      context.fillRect(0, 0, 720, 960);
      let y = 60;
      const picture = loaded[index];
      if (picture) {
        const height = Math.min(560, picture.height * 600 / picture.width);
        context.drawImage(picture, 60, y, height * picture.width / picture.height, height);
        y += height + 30;
      }
      context.fillStyle = '#382632';
      context.font = '32px sans-serif';
      for (const line of wrap(context, slide.text, 600)) { context.fillText(line, 60, y + 32); y += 46; }
      stream.getVideoTracks()[0].requestFrame();
      await new Promise(resolve => setTimeout(resolve, 800));
    }
    recorder.stop();
    await done;
    const reader = new FileReader();
    reader.onload = () => save(`攒时光手账-${stamp()}.webm`, 'video/webm', reader.result);
    reader.readAsDataURL(new Blob(chunks, { type: 'video/webm' }));
  };

  // Views by hash: #record is home, #journal the AI journal.
  const route = () => {
    const view = location.hash === '#journal' ? 'journal' : 'record';
    $('#record').hidden = view !== 'record';
    $('#journal').hidden = view !== 'journal';
    if (view === 'journal') {
      const status = JSON.parse(native.aiStatus());
      if (!job) $('#ai-status').textContent = status.ready ? `已连接 ${status.label}（${status.provider}）` : `未设置 ${status.label} 密钥`;
    }
  };

  $('#camera').addEventListener('change', event => record(event.target));
  $('#gallery').addEventListener('change', event => record(event.target));
  $('#manage-apps').addEventListener('click', () => native.manageApps());
  $('#permissions').addEventListener('click', () => native.permissions());
  $('#configure-ai').addEventListener('click', () => native.configureAI());
  $('#legacy-photos').addEventListener('click', () => native.legacyPhotos());
  $('#generate').addEventListener('click', generate);
  $('#cancel').addEventListener('click', () => {
    native.cancelAI(job);
    job = '';
    $('#cancel').hidden = true;
    $('#ai-status').textContent = '已取消生成';
  });
  $('#export-png').addEventListener('click', exportPng);
  $('#export-webm').addEventListener('click', () => exportWebm().catch(() => modal('这台手机暂时无法录制短视频，请导出图片')));
  $('#close-modal').addEventListener('click', () => $('#modal').close());
  document.addEventListener('visibilitychange', syncBudget);
  window.addEventListener('hashchange', route);
  route();
  syncBudget();
  listMoments();
})();
