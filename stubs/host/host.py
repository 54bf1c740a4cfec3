#!/usr/bin/env python3
"""Stand-in for the app's outside servers: the HTTP backend, the live-session relay, the SMS gateway and a teacher.

One process (Python 3.11, stdlib only), normally started by stubs/host/start.sh inside netns `yiqu` at 10.77.0.2:
  HTTP :8080   /yiqu/<endpoint>  the backend (the app's `prefix`), state in memory, seeded from seed.json
               /yiqu/files/...   files handed out (seeded media, avatars, problem/reply pictures, session zips)
               /sms/webservice/sms.php?method=Submit   the SMS gateway (the app's `smsUrl`)
               /_stub/...        control for tests (below)
  TCP 17777 33333 44444, UDP 18888 22222   the relay: registers each client by port, forwards frames between a student and a teacher
  A teacher (seed `standInTeacher`, id 57) logged in to the relay from inside this process.
Env: YIQU_PREFIX (default http://10.77.0.2:8080/yiqu/), YIQU_HTTP_PORT (8080), YIQU_SEED (seed.json beside this file).

Control endpoints (all GET; JSON replies unless said otherwise):
  /                                      plain "yiqu stand-in host"
  /_stub/reset                           reseed the backend, forget sessions, teacher mode back to accept=1 and its
                                         record cleared (the teacher stays logged in) -> {"ok":true}
  /_stub/user?id=N&money=100.0&packageMonthEndDate=2030-01-01%2000:00:00   set stored user fields -> the user JSON
  /_stub/version?versionNumber=1.1&url=files/app/yiqu-1.0.apk   what version/checkUpdate answers next (url relative to
                                         the prefix); /_stub/version?fail=1 makes it fail (HTTP 500) -> {"ok":true}
  /_stub/next?path=notice/noticeAll&body=B   the next request to that endpoint answers B instead (fail=1: HTTP 500,
                                         which the app reads as "{}") -> {"ok":true}
  /_stub/relay                           who is registered: {"17777":[ids],"33333":[..],"44444":[..],
                                         "18888":{"id":"ip:port"},"22222":{..},"sessions":{"id":peerId}}
  /_stub/teacher/mode?accept=1|0|2       answer to a session request: 1 accept (1F), 0 refuse (20), 2 do nothing
                                         -> {"ok":true,"accept":N}
  /_stub/teacher/login[?id=57]           (re)log the teacher in to the relay -> {"ok":true,"teacherId":57}
  /_stub/teacher/logout                  -> {"ok":true}
  /_stub/teacher/send?what=W[&to=studentId]   -> {"ok":true,"what":W,"to":S} or {"ok":false,"error":"..."}
     W = accept | refuse                 1F / 20 on 17777 (for accept=2)
         pencil [points=0z0z0z10z10z20z20z30z25 pen=1 color=100100100 width=3 page=0]   10 on 33333 (5000 B)
         shape  [type=1 x1=100 y1=200 x2=300 y2=400 color=355100100 width=5 page=0]      05 on 17777
         page   [page=1]                 05 type 24 on 17777
         pointer [x=120 y=80]            UDP 22222, x @20, y @28
         image  [page=0]                 a 40x30 PNG as 11 data frames + END frame on 44444
         voice  [n=25 hex=<40 hex digits>]   n UDP 18888 packets of 50 B, 20 ms apart, each with the same 20-byte
                                         frame: by default VOICE_FRAME, one frame of a 440 Hz tone encoded with JSpeex
                                         (NB, quality 4); it decodes to 160 samples of tone, not speech. hex= sends
                                         any other 20 bytes
         end                             31 on 17777 (the session ends for the relay and the teacher)
  /_stub/teacher/received[?clear=1]      {"teacherId","loggedIn","mode","state":idle|requested|session,"student",
                                         "voiceFrames":N,"frames":[{"ch":port,"cmd":n,"from":id,...}]}; frames carry
                                         price (1E), answerid (22), type/x1/y1/x2/y2/page (05), pen/page/points (10),
                                         ext/bytes/page/magic (a whole image), x/y (pointer)
  /sms/last?mobile=N                     plain text: the last SMS content sent to N (404 "none" if none)
"""
import base64, binascii, json, os, re, socket, struct, sys, threading, time, zipfile, zlib, io
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlsplit, parse_qs, unquote

PREFIX = os.environ.get('YIQU_PREFIX', 'http://10.77.0.2:8080/yiqu/')
HTTP_PORT = int(os.environ.get('YIQU_HTTP_PORT', '8080'))
SEED = os.environ.get('YIQU_SEED', os.path.join(os.path.dirname(os.path.abspath(__file__)), 'seed.json'))
LOCK = threading.RLock()
VOICE_FRAME = '1bf724ea7c77991d3e2639f69f0c2f234f81b07d'  # see voice above


def log(*a):
	print(time.strftime('%H:%M:%S'), *a, flush=True)


def now():
	return time.strftime('%Y-%m-%d %H:%M:%S')


def png(w, h, rgb):
	raw = b''.join(b'\0' + bytes(rgb) * w for _ in range(h))
	chunk = lambda t, d: struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d))
	return b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0)) + \
		chunk(b'IDAT', zlib.compress(raw)) + chunk(b'IEND', b'')


def media(path):
	"""Tiny generated bytes for a seeded file, by extension."""
	if path.endswith('.png'):
		c = zlib.crc32(path.encode())
		return png(16, 16, (c & 255, c >> 8 & 255, c >> 16 & 255)), 'image/png'
	if path.endswith('.mp4'):
		return struct.pack('>I', 24) + b'ftypisom' + b'\0\0\2\0' + b'isomiso2', 'video/mp4'
	return ('stand-in file ' + path + '\n').encode(), 'application/octet-stream'


def ctype_of(data):
	return 'image/png' if data[:4] == b'\x89PNG' else 'image/jpeg' if data[:2] == b'\xff\xd8' else 'application/octet-stream'


def s(v):
	return '' if v is None else str(v)


def i32(b, off):
	return struct.unpack_from('<i', b, off)[0]


def put64(b, off, v):
	struct.pack_into('<q', b, off, int(v))


def frame(cmd, a, b, size=1024):
	f = bytearray(size)
	f[0] = f[1] = 0xFF
	f[2] = cmd
	put64(f, 4, a)
	put64(f, 12, b)
	return f


# ---------------------------------------------------------------------------------------------------- backend state

class Store:
	def __init__(self):
		seed = json.load(open(SEED, encoding='utf-8'))
		self.seed = seed
		self.files = {}  # relative path -> (bytes, content type)
		self.users = {u['id']: dict(u) for u in seed['users']}
		for u in self.users.values():
			u['onLineStatus'] = '0'
		self.friends = set()
		for a, b in seed['friends']:
			self.friends |= {(a, b), (b, a)}
		self.problems = {p['id']: dict(p, state='0', reward='0', degree='0', problemText='') for p in seed['problems']}
		self.replies = {r['id']: dict(r, accept='0') for r in seed['replies']}
		self.answers = {}
		for a in seed['answers']:
			a = dict(a)
			a['url'] = 'files/answer/%d/%s.zip' % (a['id'], a['zipName'])
			self.files[a['url']] = (self.session_zip(a['zipName']), 'application/zip')
			self.answers[a['id']] = a
		self.browses, self.collects, self.feedback, self.consume = [], set(), [], []
		self.sms = {}
		self.next = {}  # endpoint -> the body its next request answers (None: HTTP 500)
		for p in [u['headUrl'] for u in self.users.values()] + [p['problemImg'] for p in self.problems.values()] + \
				[n['previewImg'] for n in seed['notices']] + [i for n in seed['notices'] for i in n['noticeImgs']] + \
				[v[k] for v in seed['videos'] for k in ('videourl', 'imgUrl')] + [seed['version']['url']]:
			if p:
				self.files[p] = media(p)

	@staticmethod
	def session_zip(name):
		buf = io.BytesIO()
		with zipfile.ZipFile(buf, 'w') as z:
			z.writestr(name + '.fyz', '0<mid>8[]0<split>1000<mid>99<split>')
			z.writestr('speech_1_' + name + '.amr', b'#!AMR\n')
			z.writestr('speech_2_' + name + '.amr', b'#!AMR\n')
		return buf.getvalue()

	def next_id(self, table):
		return max(table, default=0) + 1

	def save_file(self, folder, key, b64):
		data = base64.b64decode(b64)
		ext = {'image/png': 'png', 'image/jpeg': 'jpg'}.get(ctype_of(data), 'bin')
		path = 'files/%s/%s_%d.%s' % (folder, key, int(time.time() * 1000), ext)
		self.files[path] = (data, ctype_of(data))
		return path

	# lookups: (id, name) of catalogue rows by a stored id (any text); None when not found
	def find(self, rows, ident):
		return next((r for r in rows if s(r['id']) == s(ident)), None)

	def grade(self, ident):
		return self.find([g for st in self.seed['stages'] for g in st['grades']], ident)

	def phase(self, ident):
		return self.find([p for c in self.seed['courses'] for p in c['phases']], ident)

	def user_by_name(self, name):
		return next((u for u in self.users.values() if u['username'] == name), None)

	def uid(self, v):
		try:
			return int(v)
		except (TypeError, ValueError):
			return None

	def user_json(self, u):
		pr = self.find(self.seed['provinces'], u.get('provinceId'))
		st = self.find(self.seed['stages'], u.get('phaseId'))
		gr = self.grade(u.get('classGradeId'))
		cu = self.find(self.seed['courses'], u.get('curriculumId'))
		ph = self.phase(u.get('curriculumPhaseId'))
		if ph:
			cphase = {'id': s(ph['id']), 'name': ph['name'], 'price': s(ph['price']), 'courseId': s(u['curriculumId'])}
		else:
			cphase = {'id': '0', 'name': st['name'] if st else '', 'price': '0', 'courseId': s(st['id']) if st else '0'}
		status = RELAY.status(u['id'])
		return {'id': s(u['id']), 'username': u['username'], 'roleType': s(u['roleType']), 'uname': s(u.get('uname')),
			'headUrl': s(u.get('headUrl')), 'money': s(u.get('money', '0')), 'brief': s(u.get('brief')),
			'evaluateInfo': s(u.get('evaluateInfo')), 'evaluateNum': s(u.get('evaluateNum', '0')),
			'allNotice': self.seed['allNotice'], 'recommendId': s(u.get('recommendId')), 'cityId': s(u.get('cityId', '0')),
			'onLineStatus': s(status if status or u['roleType'] != '2' else u['onLineStatus']),
			'packageMonthEndDate': u.get('packageMonthEndDate'), 'juniorPackageMonthEndDate': u.get('juniorPackageMonthEndDate'),
			'seniorPackageMonthEndDate': u.get('seniorPackageMonthEndDate'),
			'province': {'id': s(pr['id']) if pr else '0', 'name': pr['name'] if pr else ''},
			'curriculum': {'id': s(cu['id']) if cu else '0', 'name': cu['name'] if cu else ''},
			'curriculumPhase': cphase,
			'classGrade': {'id': s(gr['id']) if gr else '0', 'name': gr['name'] if gr else ''},
			'phase': {'id': s(st['id']) if st else '0', 'name': st['name'] if st else ''}}

	def small_user(self, uid):
		u = self.users.get(uid) or {'id': uid, 'uname': '', 'headUrl': ''}
		return {'id': s(u['id']), 'uname': s(u.get('uname')), 'headUrl': s(u.get('headUrl'))}

	def problem_json(self, p):
		cu = self.find(self.seed['courses'], p['classId'])
		reps = sorted((r for r in self.replies.values() if r['problemId'] == p['id']), key=lambda r: r['id'])
		return {'id': s(p['id']), 'userId': s(p['userId']), 'classId': s(p['classId']), 'courseId': s(p['courseId']),
			'state': s(p['state']), 'reward': s(p['reward']), 'degree': s(p['degree']), 'problemText': s(p['problemText']),
			'describe': s(p['describe']), 'problemImg': PREFIX + p['problemImg'] if p['problemImg'] else '',
			'createDate': s(p['createDate']), 'grade': cu['name'] if cu else '', 'user': self.small_user(p['userId']),
			'problemReplys': [{'id': s(r['id']), 'problemId': s(r['problemId']), 'userId': s(r['userId']),
				'content': s(r['content']), 'url': PREFIX + r['url'] if r['url'] else '', 'replyDate': s(r['replyDate']),
				'accept': s(r['accept']), 'user': self.small_user(r['userId'])} for r in reps]}

	def answer_json(self, a):
		return {'id': s(a['id']), 'tid': s(a['tid']), 'sid': s(a['sid']), 'courseId': s(a.get('courseId')),
			'coursePhaseId': s(a.get('coursePhaseId')), 'duration': s(a.get('duration')), 'beginDate': s(a.get('beginDate')),
			'endDate': s(a.get('endDate')), 'evaluateContent': s(a.get('evaluateContent')), 'score': s(a.get('score')),
			'zipName': s(a.get('zipName')), 'url': s(a.get('url')), 'tuser': self.small_user(a['tid']),
			'suser': self.small_user(a['sid'])}


def ok(msg, **kw):
	return dict({'errcode': '1', 'errmsg': msg}, **{k: s(v) for k, v in kw.items()})


def err(msg, code='0'):
	return {'errcode': code, 'errmsg': msg}


def paged(rows, p, page_key='pageNumber'):
	try:
		n, size = max(int(p.get(page_key, 1)), 1), max(int(p.get('pageSize', 10)), 1)
	except ValueError:
		n, size = 1, 10
	return rows[(n - 1) * size:n * size]


def given(v):
	return v not in (None, '', '0', 'null')


class Backend:
	"""One method per endpoint: 'user/login' -> user_login(p). Returns a JSON-able object or a str (plain text)."""

	def user_login(self, p):
		u = ST.user_by_name(p.get('username'))
		if not u or u['password'] != p.get('password'):
			return err('用户名或密码错误')
		return ok('登录成功', id=u['id'])

	def user_register(self, p):
		if not p.get('username') or not p.get('password'):
			return err('用户名和密码不能为空')
		if ST.user_by_name(p['username']):
			return err('该手机已注册', '10')
		uid = max(ST.next_id(ST.users), 1002)
		ST.users[uid] = {'id': uid, 'username': p['username'], 'password': p['password'], 'roleType': p.get('roleType') or '2',
			'uname': p.get('uname', ''), 'headUrl': '', 'money': '0', 'provinceId': p.get('provinceId', ''),
			'cityId': p.get('cityId', '0'), 'phaseId': p.get('phaseId', '0'), 'classGradeId': p.get('classId', '0'),
			'recommendId': p.get('recommendId', ''), 'onLineStatus': '0', 'registerDate': now()}
		return ok('注册成功', id=uid)

	def user_updatePwdByUsername(self, p):
		u = ST.user_by_name(p.get('username'))
		if not u:
			return err('该用户不存在')
		u['password'] = p.get('newPsWd', '')
		return ok('密码重置成功')

	def user_updatePassWord(self, p):
		u = ST.users.get(ST.uid(p.get('userId')))
		if not u:
			return err('该用户不存在')
		if u['password'] != p.get('oldPsWd'):
			return err('原密码错误')
		u['password'] = p.get('newPsWd', '')
		return ok('修改成功')

	def user_findUserById(self, p):
		u = ST.users.get(ST.uid(p.get('id')))
		return ST.user_json(u) if u else {}

	def user_updateOnLineStatus(self, p):
		u = ST.users.get(ST.uid(p.get('userId')))
		if not u:
			return err('该用户不存在')
		u['onLineStatus'] = p.get('onLineStatusNum', '0')
		return ok('修改成功')

	def user_updateUser(self, p):
		u = ST.users.get(ST.uid(p.get('userId')))
		if not u:
			return err('该用户不存在')
		for k in ('uname', 'provinceId', 'cityId', 'phaseId', 'classGradeId'):
			if k in p:
				u[k] = p[k]
		return ok('保存成功')

	def user_upLoadImg(self, p):
		u = ST.users.get(ST.uid(p.get('id')))
		if not u or not p.get('base64'):
			return err('上传失败')
		u['headUrl'] = ST.save_file('head', u['id'], p['base64'])
		return ok('头像上传成功')

	def user_updateMoney(self, p):
		u = ST.users.get(ST.uid(p.get('uid')))
		try:
			float(p.get('money'))
		except (TypeError, ValueError):
			return err('金额不正确')
		if not u:
			return err('该用户不存在')
		u['money'] = p['money']
		return ok('扣费成功')

	def consumeKeep_addConsumeKeep(self, p):
		ST.consume.append({k: p.get(k, '') for k in ('tel', 'spend', 'consumeDate', 'consumeItem')})
		return ok('记录成功')

	def user_evaluate(self, p):
		u = ST.users.get(ST.uid(p.get('id')))
		if not u:
			return err('该用户不存在')
		u['evaluateInfo'], u['evaluateNum'] = p.get('evaluateInfo', ''), p.get('evaluateNum', '0')
		return ok('评价成功')

	def user_collect(self, p):
		a, b = ST.uid(p.get('userId')), ST.uid(p.get('collectUserId'))
		if a not in ST.users or b not in ST.users:
			return err('该老师不存在')
		if (a, b) in ST.collects:
			return err('已经是好友')
		ST.collects.add((a, b))
		return ok('收藏成功')

	def user_findCourseOnLineTeacher(self, p):
		rows = [ST.user_json(u) for u in sorted(ST.users.values(), key=lambda u: u['id']) if u['roleType'] != '2'
			and (not given(p.get('courseId')) or s(u.get('curriculumId')) == p['courseId'])
			and (not given(p.get('phaseId')) or s(u.get('curriculumPhaseId')) == p['phaseId'])]
		return paged([r for r in rows if r['onLineStatus'] in ('1', '2')], p)

	def friend_findFriendByUserId(self, p):
		me = ST.uid(p.get('userId'))
		return [{'user': ST.user_json(ST.users[b])} for a, b in sorted(ST.friends) if a == me and b in ST.users]

	def friend_addFriend(self, p):
		a, b = ST.uid(p.get('userId')), ST.uid(p.get('friendId'))
		if a not in ST.users or b not in ST.users or a == b:
			return err('该老师不存在')
		if (a, b) in ST.friends:
			return err('已经是好友')
		ST.friends |= {(a, b), (b, a)}
		return ok('收藏成功')

	def friend_deleteFriend(self, p):
		a, b = ST.uid(p.get('userId')), ST.uid(p.get('friendId'))
		ST.friends -= {(a, b), (b, a)}
		return ok('删除成功')

	def userBrowse_addUserBrowse(self, p):
		ST.browses.append((p.get('browseUserId'), p.get('beenBrowseUserId'), now()))
		return ok('记录成功')

	def userBrowse_findUserBrowseNumber(self, p):
		return str(sum(1 for b in ST.browses if b[1] == p.get('beenBrowseUserId')))

	def province_getProvinceAll(self, p):
		return [{'id': s(r['id']), 'name': r['name']} for r in ST.seed['provinces']]

	def grade_getGradeAll(self, p):
		return [{'id': s(st['id']), 'name': st['name'], 'grades': [{'id': s(g['id']), 'name': g['name']} for g in st['grades']]}
			for st in ST.seed['stages']]

	def course_courseAll(self, p):
		return [{'id': s(c['id']), 'name': c['name'], 'phases': [{'id': s(ph['id']), 'name': ph['name'], 'price': s(ph['price']),
			'courseId': s(c['id'])} for ph in c['phases']]} for c in ST.seed['courses']]

	def problem_saveProblem(self, p):
		uid = ST.uid(p.get('userId'))
		if uid not in ST.users:
			return err('该用户不存在')
		pid = ST.next_id(ST.problems)
		ST.problems[pid] = {'id': pid, 'userId': uid, 'classId': p.get('classId', '0'), 'courseId': p.get('courseId', '0'),
			'state': p.get('state', '0'), 'reward': p.get('reward', '0'), 'degree': p.get('degree', '0'),
			'problemText': p.get('problemText', ''), 'describe': p.get('describe', ''), 'createDate': int(time.time() * 1000),
			'problemImg': ST.save_file('problem', pid, p['base64']) if p.get('base64') else ''}
		return ok('提交成功', id=pid)

	def _problem_list(self, rows, p):
		rows = sorted(rows, key=lambda r: (r['createDate'], r['id']), reverse=True)
		return [ST.problem_json(r) for r in paged(rows, p, 'page')]

	def problem_findProblem(self, p):
		return self._problem_list([r for r in ST.problems.values()
			if all(not given(p.get(k)) or s(r[k]) == p[k] for k in ('classId', 'courseId', 'state', 'reward', 'degree'))], p)

	def problem_findProblemByUserId(self, p):
		return self._problem_list([r for r in ST.problems.values() if r['userId'] == ST.uid(p.get('uid'))], p)

	def problemReply_saveProblemReply(self, p):
		pid, uid = ST.uid(p.get('problemId')), ST.uid(p.get('userId'))
		if pid not in ST.problems or uid not in ST.users:
			return err('该问题不存在')
		rid = ST.next_id(ST.replies)
		ST.replies[rid] = {'id': rid, 'problemId': pid, 'userId': uid, 'content': p.get('content', ''), 'accept': '0',
			'replyDate': p.get('replyDate') or now(), 'url': ST.save_file('reply', rid, p['base64']) if p.get('base64') else ''}
		return ok('回答成功', id=rid)

	def problemReply_updateProblemAccept(self, p):
		r = ST.replies.get(ST.uid(p.get('id')))
		if not r:
			return err('该回答不存在')
		r['accept'] = '1'
		return ok('采纳成功')

	def problem_updateProblemState(self, p):
		r = ST.problems.get(ST.uid(p.get('id')))
		if not r:
			return err('该问题不存在')
		r['state'] = '1'
		return ok('问题已解决')

	def answer_upLoadScreenRecording(self, p):
		aid = ST.next_id(ST.answers)
		ST.answers[aid] = {'id': aid, 'tid': ST.uid(p.get('tid')), 'sid': ST.uid(p.get('sid')), 'courseId': p.get('courseId', ''),
			'coursePhaseId': p.get('coursePhaseId', ''), 'beginDate': now(), 'url': ''}
		return ok('创建答疑记录成功', answerid=aid)

	def answer_studentSubmintAnswerInfo(self, p):
		a = ST.answers.get(ST.uid(p.get('aid')))
		if not a:
			return err('该答疑记录不存在')
		for k in ('duration', 'beginDate', 'endDate', 'evaluateContent', 'score', 'zipName'):
			if k in p:
				a[k] = p[k]
		if p.get('base64'):
			a['url'] = 'files/answer/%d/%s.zip' % (a['id'], p.get('zipName') or a['id'])
			ST.files[a['url']] = (base64.b64decode(p['base64']), 'application/zip')
		return ok('提交成功')

	def answer_findAnswerAll(self, p):
		rows = sorted((a for a in ST.answers.values() if a['url']), key=lambda a: a['id'], reverse=True)
		return [ST.answer_json(a) for a in paged(rows, p)]

	def answer_findTeacherAnswerStudent(self, p):
		def scored(a):
			try:
				return float(a.get('score')) >= 0
			except (TypeError, ValueError):
				return False
		return [ST.answer_json(a) for a in ST.answers.values() if a['tid'] == ST.uid(p.get('tid')) and scored(a)]

	def notice_noticeAll(self, p):
		rows = sorted(ST.seed['notices'], key=lambda n: n['id'], reverse=True)
		return [{'id': s(n['id']), 'title': n['title'], 'subtitle': n['subtitle'], 'notice': n['notice'],
			'noticeDate': n['noticeDate'], 'previewImg': PREFIX + n['previewImg'],
			'noticeImgs': [{'imgurl': PREFIX + i} for i in n['noticeImgs']]} for n in paged(rows, p)]

	def video_serchVideo(self, p):
		rows = [v for v in ST.seed['videos'] if all(not p.get(k) or v[k] == p[k] for k in ('courseId', 'phaseId', 'classId'))]
		return [{'videoname': v['videoname'], 'videoDate': v['videoDate'], 'videourl': PREFIX + v['videourl'],
			'imgUrl': PREFIX + v['imgUrl'] if v['imgUrl'] else '', 'courseId': v['courseId'], 'phaseId': v['phaseId'],
			'classId': v['classId']} for v in paged(rows, p)]

	def feedback_addFeedback(self, p):
		if not p.get('feedbackContent'):
			return err('反馈内容不能为空')
		ST.feedback.append({k: p.get(k, '') for k in ('uid', 'feedbackContent', 'feedbackDate')})
		return ok('反馈成功')

	def version_checkUpdate(self, p):
		v = ST.seed['version']
		return v and {'versionNumber': v['versionNumber'], 'url': PREFIX + v['url']}


# ---------------------------------------------------------------------------------------------------- relay

def recv_exact(sock, n):
	buf = bytearray()
	while len(buf) < n:
		try:
			chunk = sock.recv(n - len(buf))
		except OSError:
			return None
		if not chunk:
			return None
		buf += chunk
	return buf


class Conn:
	def __init__(self, sock):
		self.sock, self.wlock = sock, threading.Lock()
		sock.setsockopt(socket.IPPROTO_TCP, socket.TCP_NODELAY, 1)

	def close(self):
		try:
			self.sock.shutdown(socket.SHUT_RDWR)
		except OSError:
			pass
		self.sock.close()

	def send(self, data):
		with self.wlock:
			try:
				self.sock.sendall(bytes(data))
			except OSError:
				pass


def swap(f):
	f = bytearray(f)
	f[4:12], f[12:20] = f[12:20], f[4:12]
	return f


class Relay:
	SIZES = {17777: 1024, 33333: 5000, 44444: 1024}
	LOCAL = ('127.', '10.77.0.2')

	def __init__(self):
		self.lock = threading.RLock()
		self.tcp = {p: {} for p in self.SIZES}   # port -> id -> Conn
		self.udp = {18888: {}, 22222: {}}      # port -> id -> (ip, port)
		self.udpsock = {}
		self.pairs = {}                        # id -> peer id while in a session

	def status(self, uid):
		with self.lock:
			return 2 if uid in self.pairs else 1 if uid in self.tcp[17777] else 0

	def start(self):
		for port in self.SIZES:
			srv = socket.socket()
			srv.setsockopt(socket.SOL_SOCKET, socket.SO_REUSEADDR, 1)
			srv.bind(('0.0.0.0', port))
			srv.listen(16)
			threading.Thread(target=self.accept_loop, args=(srv, port), daemon=True).start()
		for port in self.udp:
			u = socket.socket(socket.AF_INET, socket.SOCK_DGRAM)
			u.bind(('0.0.0.0', port))
			self.udpsock[port] = u
			threading.Thread(target=self.udp_loop, args=(u, port), daemon=True).start()

	def accept_loop(self, srv, port):
		while True:
			sock, addr = srv.accept()
			threading.Thread(target=self.handle, args=(Conn(sock), addr, port), daemon=True).start()

	def end_pair(self, a):
		with self.lock:
			b = self.pairs.pop(a, None)
			if b is not None and self.pairs.get(b) == a:
				del self.pairs[b]
			return b

	def handle(self, conn, addr, port):
		me = None
		while True:
			f = recv_exact(conn.sock, self.SIZES[port])
			if f is None:
				break
			cmd, src, dst = f[2], i32(f, 4), i32(f, 12)
			out = []  # (Conn, frame) to send once the lock is released
			with self.lock:
				if port == 17777 and cmd == 0x01:
					old = self.tcp[port].get(src)
					self.tcp[port][src], me = conn, src
					log('relay 17777 login', src, addr[0], '(replaces an older connection)' if old else '')
					if old and old is not conn:
						out.append((old, frame(0x04, src, 0)))
					out.append((conn, frame(0x03, src, 0)))
				elif cmd in (0x00, 0x1B, 0x1C, 0x64):
					if port != 17777 and src and (cmd or me is None):
						self.tcp[port][src], me = conn, src
				elif dst and dst != src:
					target = self.tcp[port].get(dst)
					if target is None:
						if port == 17777 and cmd == 0x1E:
							out.append((conn, frame(0x20, src, dst)))
						log('relay', port, 'cmd %02x' % cmd, src, '->', dst, 'dropped: not connected')
					elif port == 17777:
						if cmd == 0x1F:
							self.pairs[src], self.pairs[dst] = dst, src
						elif cmd in (0x20, 0x31) and self.pairs.get(src) == dst:
							self.end_pair(src)
						if cmd != 0x05:
							log('relay 17777 cmd %02x' % cmd, src, '->', dst)
						out.append((target, swap(f)))
					else:
						out.append((target, f))
			for c, data in out:
				c.send(data)
		pid = peer = None
		with self.lock:
			if me is not None and self.tcp[port].get(me) is conn:
				del self.tcp[port][me]
				if port == 17777:
					pid = self.end_pair(me)
					peer = self.tcp[17777].get(pid)
		if peer:  # the other side of a session learns that it ended
			peer.send(frame(0x31, pid, me))
		log('relay', port, 'closed', me)
		conn.sock.close()

	def udp_loop(self, u, port):
		while True:
			data, addr = u.recvfrom(65535)
			if len(data) < 20 or data[0] != 0xFF:
				continue
			src, dst = i32(data, 4), i32(data, 12)
			with self.lock:
				if src:
					self.udp[port][src] = addr
				to = self.udp[port].get(dst)
				if to is None and dst in self.tcp[17777]:
					ip = self.tcp[17777][dst].sock.getpeername()[0]
					to = None if ip.startswith(self.LOCAL) else (ip, port)
			if dst and dst != src and to:
				u.sendto(data, to)

	def state(self):
		with self.lock:
			j = {str(p): sorted(c) for p, c in self.tcp.items()}
			j.update({str(p): {str(k): '%s:%d' % v for k, v in m.items()} for p, m in self.udp.items()})
			j['sessions'] = {str(k): v for k, v in self.pairs.items()}
			return j


# ---------------------------------------------------------------------------------------------------- teacher

class Teacher:
	"""A teacher client of the relay (writes self @4, peer @12 everywhere, as the relay swap expects)."""

	def __init__(self):
		self.id, self.mode, self.ctl, self.pen, self.img, self.udp = None, 1, None, None, None, {}
		self.clear()

	def clear(self):
		self.student, self.state, self.frames, self.voice, self.imgbuf, self.logged = None, 'idle', [], 0, None, False

	def record(self, r):
		with LOCK:
			self.frames = (self.frames + [r])[-1000:]

	def connect(self, port, hello):
		c = Conn(socket.create_connection(('127.0.0.1', port)))
		c.send(hello)
		threading.Thread(target=self.reader, args=(c, port), daemon=True).start()
		return c

	def login(self, tid):
		self.logout()
		self.id = tid
		f = frame(0x01, tid, 0)
		f[12:16] = b'test'
		self.ctl = self.connect(17777, f)

	def logout(self):
		self.close_session()
		if self.ctl:
			self.ctl.close()
		self.ctl, self.logged = None, False

	def open_session(self):
		if self.pen:
			return
		self.pen = self.connect(33333, frame(0x1C, self.id, 0, 5000))
		self.img = self.connect(44444, frame(0x1B, self.id, 0))
		for port in (18888, 22222):
			u = socket.socket(socket.AF_INET, socket.SOCK_DGRAM)
			u.sendto(frame(0x64, self.id, 0), ('127.0.0.1', port))
			self.udp[port] = u
			threading.Thread(target=self.udp_reader, args=(u, port), daemon=True).start()

	def close_session(self):
		for c in (self.pen, self.img):
			if c:
				c.close()
		for u in self.udp.values():
			try:
				u.shutdown(socket.SHUT_RDWR)  # wakes the reader (Linux does it even for UDP, then says ENOTCONN)
			except OSError:
				pass
			u.close()
		self.pen, self.img, self.udp = None, None, {}

	def reader(self, c, port):
		while True:
			f = recv_exact(c.sock, Relay.SIZES[port])
			if f is None:
				return
			try:
				self.on_frame(port, f)
			except Exception as e:
				log('teacher: bad frame on', port, e)

	def udp_reader(self, u, port):
		while True:
			try:
				data = u.recv(65535)
			except OSError:
				return
			with LOCK:
				if port == 18888:
					self.voice += 1
				else:
					self.record({'ch': port, 'cmd': data[2], 'from': i32(data, 4), 'x': i32(data, 20), 'y': i32(data, 28)})

	def on_frame(self, port, f):
		cmd = f[2]
		r = {'ch': port, 'cmd': cmd, 'from': i32(f, 12) if port == 17777 else i32(f, 4)}
		if port == 17777:
			if cmd == 0x03:
				self.logged = True
			elif cmd == 0x04:
				self.logged = False
			elif cmd == 0x1E:
				r['price'] = i32(f, 20)
				self.student, self.state = r['from'], 'requested'
				self.record(r)
				log('teacher: request from', self.student, 'mode', self.mode)
				if self.mode == 1:
					self.send({'what': 'accept'})
				elif self.mode == 0:
					self.send({'what': 'refuse'})
				return
			elif cmd == 0x1F:
				self.state = 'session'
			elif cmd in (0x20, 0x31):
				self.state = 'idle'
				self.close_session()
			elif cmd == 0x22:
				r['answerid'] = i32(f, 20)
			elif cmd == 0x05:
				r.update(type=struct.unpack_from('<H', f, 28)[0], x1=i32(f, 30), y1=i32(f, 38), x2=i32(f, 46), y2=i32(f, 54), page=f[86])
		elif port == 33333:
			r.update(pen=struct.unpack_from('<H', f, 28)[0], page=f[86], points=bytes(f[87:4998]).rstrip(b'\0').decode('ascii', 'replace'))
		elif port == 44444:
			if f[20] == 1:
				data = self.imgbuf or {'ext': '', 'data': b''}
				self.imgbuf = None
				r.update(ext=data['ext'], bytes=len(data['data']), page=f[50], magic=data['data'][:4].hex())
			else:
				n = i32(f, 21)
				if self.imgbuf is None:
					self.imgbuf = {'ext': f[29:29 + n].decode('utf-8', 'replace'), 'data': b''}
				self.imgbuf['data'] += bytes(f[29 + n:1022])
				return
		self.record(r)

	def send(self, q):
		what = q.get('what', '')
		to = int(q.get('to') or self.student or 0)
		g = lambda k, d: int(float(q.get(k, d)))
		if not self.ctl:
			return {'ok': False, 'error': 'teacher not logged in'}
		if not to:
			return {'ok': False, 'error': 'no student (no request received; pass to=)'}
		if what == 'accept':
			self.open_session()
			self.ctl.send(frame(0x1F, self.id, to))
			self.student, self.state = to, 'session'
		elif what == 'refuse':
			self.ctl.send(frame(0x20, self.id, to))
			self.state = 'idle'
		elif what == 'end':
			self.ctl.send(frame(0x31, self.id, to))
			self.state = 'idle'
			self.close_session()
		elif what in ('shape', 'page'):
			f = frame(0x05, self.id, to)
			if what == 'page':
				struct.pack_into('<H', f, 28, 24)
				put64(f, 30, g('page', 1))
			else:
				struct.pack_into('<H', f, 28, g('type', 1))
				for off, k, d in ((30, 'x1', 100), (38, 'y1', 200), (46, 'x2', 300), (54, 'y2', 400), (62, 'color', 355100100), (78, 'width', 5)):
					put64(f, off, g(k, d))
				f[86] = g('page', 0)
			self.ctl.send(f)
		else:
			self.open_session()
			if what == 'pencil':
				pts = q.get('points', '0z0z0z10z10z20z20z30z25')
				xy = [float(v) for v in pts.split('z')[3:]]
				f = frame(0x10, self.id, to, 5000)
				struct.pack_into('<H', f, 28, g('pen', 1))
				for off, v in ((30, min(xy[0::2])), (38, min(xy[1::2])), (46, max(xy[0::2])), (54, max(xy[1::2])),
						(62, g('color', 100100100)), (78, g('width', 3))):
					put64(f, off, v)
				f[86] = g('page', 0)
				f[87:87 + len(pts)] = pts.encode('ascii')
				self.pen.send(f)
			elif what == 'pointer':
				f = frame(0x64, self.id, to)
				put64(f, 20, g('x', 120))
				put64(f, 28, g('y', 80))
				self.udp[22222].sendto(f, ('127.0.0.1', 22222))
			elif what == 'image':
				data, ext = png(40, 30, (30, 120, 220)), b'.png'
				step = 1022 - 29 - len(ext)
				for i in range(0, len(data), step):
					f = frame(0x11, self.id, to)
					put64(f, 21, len(ext))
					f[29:29 + len(ext)] = ext
					chunk = data[i:i + step]
					f[29 + len(ext):29 + len(ext) + len(chunk)] = chunk
					self.img.send(f)
					time.sleep(0.005)
				f = frame(0x11, self.id, to)
				put64(f, 21, len(ext))
				f[29:29 + len(ext)] = ext
				f[20], f[50] = 1, g('page', 0)
				self.img.send(f)
			elif what == 'voice':
				payload = bytes.fromhex(q.get('hex', VOICE_FRAME))[:20].ljust(20, b'\0')
				for _ in range(g('n', 25)):
					f = frame(0x16, self.id, to, 50)
					put64(f, 20, 20)
					f[28:48] = payload
					self.udp[18888].sendto(f, ('127.0.0.1', 18888))
					time.sleep(0.02)
			else:
				return {'ok': False, 'error': 'unknown what: ' + what}
		log('teacher: sent', what, 'to', to)
		return {'ok': True, 'what': what, 'to': to}

	def json(self):
		with LOCK:
			return {'teacherId': self.id, 'loggedIn': self.logged, 'mode': self.mode, 'state': self.state,
				'student': self.student, 'voiceFrames': self.voice, 'frames': list(self.frames)}


# ---------------------------------------------------------------------------------------------------- HTTP

BACKEND = Backend()


class Handler(BaseHTTPRequestHandler):
	protocol_version = 'HTTP/1.1'

	def log_message(self, fmt, *a):
		log('http', self.command, self.path[:120], a[1] if len(a) > 1 else '')

	def reply(self, code, body, ctype, headers=()):
		if isinstance(body, str):
			body = body.encode('utf-8')
		elif not isinstance(body, bytes):
			body = json.dumps(body, ensure_ascii=False).encode('utf-8')
			ctype = 'application/json;charset=UTF-8'
		self.send_response(code)
		self.send_header('Content-Type', ctype)
		self.send_header('Content-Length', str(len(body)))
		for k, v in headers:
			self.send_header(k, v)
		self.end_headers()
		if self.command != 'HEAD':
			self.wfile.write(body)

	def do_GET(self):
		self.route()

	do_POST = do_HEAD = do_GET

	def params(self, query):
		p = {k: v[0] for k, v in parse_qs(query, keep_blank_values=True).items()}
		n = int(self.headers.get('Content-Length') or 0)
		if n:
			body = self.rfile.read(n).decode('utf-8', 'replace')
			p.update({k: v[0] for k, v in parse_qs(body, keep_blank_values=True).items()})
		return p

	def route(self):
		u = urlsplit(self.path)
		path, p = unquote(u.path), self.params(u.query)
		if path.startswith('/yiqu/files/'):
			return self.serve_file(path[len('/yiqu/'):])
		if path.startswith('/yiqu/'):
			name = path[len('/yiqu/'):]
			fn = re.fullmatch(r'[A-Za-z]+/[A-Za-z]+', name) and getattr(BACKEND, name.replace('/', '_'), None)
			if not fn:
				return self.reply(404, err('no such endpoint'), '')
			with LOCK:
				out = ST.next.pop(name) if name in ST.next else fn(p)
			if out is None:
				return self.reply(500, 'server error', 'text/plain;charset=UTF-8')
			return self.reply(200, out, 'text/plain;charset=UTF-8')
		if path == '/sms/webservice/sms.php':
			return self.sms(p)
		if path == '/sms/last':
			m = ST.sms.get(p.get('mobile', ''))
			return self.reply(200 if m else 404, m or 'none', 'text/plain;charset=UTF-8')
		if path.startswith('/_stub/'):
			return self.reply(200, self.control(path[len('/_stub/'):], p), '')
		if path == '/':
			return self.reply(200, 'yiqu stand-in host\n', 'text/plain;charset=UTF-8')
		self.reply(404, 'not found', 'text/plain;charset=UTF-8')

	def serve_file(self, rel):
		f = ST.files.get(rel)
		if not f:
			return self.reply(404, 'not found', 'text/plain;charset=UTF-8')
		data, ctype = f
		m = re.match(r'bytes=(\d*)-(\d*)', self.headers.get('Range', ''))
		if m and m.group(1):
			start, end = int(m.group(1)), int(m.group(2) or len(data) - 1)
			return self.reply(206, data[start:end + 1], ctype,
				[('Content-Range', 'bytes %d-%d/%d' % (start, min(end, len(data) - 1), len(data))), ('Accept-Ranges', 'bytes')])
		self.reply(200, data, ctype, [('Accept-Ranges', 'bytes')])

	def sms(self, p):
		mobile, content = p.get('mobile', ''), p.get('content', '')
		if not mobile or not content:
			code, msg = '4081', '手机号码或内容不能为空'
		else:
			with LOCK:
				ST.sms[mobile] = content
				code, msg = '2', '提交成功'
			log('SMS to', mobile + ':', content)
		xml = '<?xml version="1.0" encoding="utf-8"?>\n<SubmitResult><code>%s</code><msg>%s</msg><smsid>%d</smsid></SubmitResult>' % (
			code, msg, int(time.time() * 1000) if code == '2' else 0)
		self.reply(200, xml, 'text/xml;charset=utf-8')

	def control(self, what, p):
		global ST
		if what == 'reset':
			with LOCK:
				ST = Store()
				RELAY.pairs.clear()
				TEACHER.mode = 1
				logged, tid = TEACHER.logged, TEACHER.id
				TEACHER.clear()
				TEACHER.logged, TEACHER.id = logged, tid
			if not TEACHER.ctl:
				TEACHER.login(ST.seed['standInTeacher'])
			return {'ok': True}
		if what == 'user':
			with LOCK:
				u = ST.users.get(ST.uid(p.pop('id', None)))
				if not u:
					return {}
				u.update(p)
				return ST.user_json(u)
		if what == 'version':
			with LOCK:
				ST.seed['version'] = None if p.get('fail') else dict(ST.seed['version'] or {}, **p)
			return {'ok': True}
		if what == 'next':
			with LOCK:
				ST.next[p['path']] = None if p.get('fail') else p.get('body', '')
			return {'ok': True}
		if what == 'relay':
			return RELAY.state()
		if what == 'teacher/mode':
			TEACHER.mode = int(p.get('accept', 1))
			return {'ok': True, 'accept': TEACHER.mode}
		if what == 'teacher/login':
			TEACHER.login(int(p.get('id') or ST.seed['standInTeacher']))
			time.sleep(0.2)
			return {'ok': True, 'teacherId': TEACHER.id}
		if what == 'teacher/logout':
			TEACHER.logout()
			time.sleep(0.2)
			return {'ok': True}
		if what == 'teacher/send':
			return TEACHER.send(p)
		if what == 'teacher/received':
			j = TEACHER.json()
			if p.get('clear') == '1':
				with LOCK:
					TEACHER.frames, TEACHER.voice = [], 0
			return j
		return {'ok': False, 'error': 'unknown control: ' + what}


ST = Store()
RELAY = Relay()
TEACHER = Teacher()

if __name__ == '__main__':
	RELAY.start()
	TEACHER.login(ST.seed['standInTeacher'])
	log('stand-in host: HTTP :%d prefix %s; relay TCP 17777/33333/44444 UDP 18888/22222; teacher %s'
		% (HTTP_PORT, PREFIX, TEACHER.id))
	srv = ThreadingHTTPServer(('0.0.0.0', HTTP_PORT), Handler)
	srv.daemon_threads = True
	srv.serve_forever()
